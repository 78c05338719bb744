package template;

/**
 * The four vertices of one turn rail piece of a RailTrack.
 */
class TurnRail extends Vector3DHolder
{

    public TurnRail()
    {
        super(4);
    }
}

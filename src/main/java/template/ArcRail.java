package template;

/**
 * The four vertices of one arc rail piece of a RailTrack.
 */
class ArcRail extends Vector3DHolder
{

    public ArcRail()
    {
        super(4);
    }
}

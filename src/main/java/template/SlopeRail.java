package template;

/**
 * The four vertices of one slope rail piece of a RailTrack.
 */
class SlopeRail extends Vector3DHolder
{

    public SlopeRail()
    {
        super(4);
    }
}

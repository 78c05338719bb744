package template;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads control points and tangents from a resource and samples both as B-spline curves into
 * parallel float arrays. Both curves share one knot vector and one sample count.
 */
public final class BSpline
{
    Vector3D[] controlPoints; 
    Vector3D[] tangentPoints; 
    public float[] posX, posY, posZ, tanX, tanY, tanZ;
    public int sampleCount; 
    int pointCount; 
	private DataInputStream reader;
    /**
     * Loads the spline control data from a resource and samples the curve.
     */
    public final void load( String path )
    {
        /////////////////////////////////////////////////////////////
        // File reading part
        /////////////////////////////////////////////////////////////			
        pointCount = 0;
        try{
        try{
        	// getResourceAsStream gives null for a missing path; the readShort below then throws
        	// and is caught by the outer handler.
        	InputStream is = getClass().getResourceAsStream(path);
        	reader = new DataInputStream(is);
        }catch(Exception e){
        	System.out.println("Exception in IFileReader"+e.toString());
        }
            //====================================
            // iFileReader  read datas of B-Spline
            //====================================
            pointCount = reader.readShort();
            sampleCount = reader.readShort();
            controlPoints = new Vector3D[pointCount + 1];
            tangentPoints = new Vector3D[pointCount + 1];

            for ( int i = 0; i < pointCount; i++ )
            {
                controlPoints[i] = new Vector3D();
                tangentPoints[i] = new Vector3D();
               
                // Positions are multiplied by 8, but tangents are stored as read, so the pos and
                // tan samples are on different scales.
                controlPoints[i].x = reader.readShort() *8;
                controlPoints[i].y = reader.readShort() *8;
                controlPoints[i].z = reader.readShort() *8;

                tangentPoints[i].x = reader.readShort();
                tangentPoints[i].y = reader.readShort();
                tangentPoints[i].z = reader.readShort();
            }
            reader.close(); 
            reader = null;
        }
        catch (Exception exception)
        {
            System.out.println("Exception in BSpline file Not found");
            if ( reader != null )
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                }
                reader = null;
            }
        }

        /////////////////////////////////////////////////////////////
        // Evaluation part
        /////////////////////////////////////////////////////////////
        evaluate( pointCount - 1,  3 );
    }

    //////////////////////////////////////////////////////////////////
    // Calculating B-Spline curve from matrix properties
    //////////////////////////////////////////////////////////////////
    private void evaluate( int aEndControlIndex, int aDegree) 
    {
        //======== evaluate position ========
        // Set control point index
        int endControlIndex = aEndControlIndex;
        // The 3 passed in from load arrives here and is used as the order r, so each sample blends
        // at most three neighbouring points.
        int degree = aDegree;

        // Allocate loading space depending on sampling number for spline data
        posX = new float[sampleCount];
        posY = new float[sampleCount];
        posZ = new float[sampleCount];

        for ( int i = 0; i < sampleCount; i++ )
        {
            posX[i] = 0F;
            posY[i] = 0F;
            posZ[i] = 0F;
        }

        // B-Spline computation (in case of position)
        sampleCurve( endControlIndex, degree, controlPoints, posX, posY, posZ, sampleCount );

        //======== evaluate tangent ========
        tanX = new float[sampleCount];
        tanY = new float[sampleCount];
        tanZ = new float[sampleCount];

        for ( int i = 0; i < sampleCount; i++ )
        {
            tanX[i] = 0F;
            tanY[i] = 0F;
            tanZ[i] = 0F;
        }

        // B-Spline computation (in case of tangent)
        sampleCurve( endControlIndex, degree, tangentPoints, tanX, tanY, tanZ, sampleCount );

    }


    /**
    * Builds an open uniform knot vector
    * @param orgKnots  knot vector to fill
    * @param aEndIndex Control point index (index)
    * @param aDegree   Degree of sub-curve(r=degree+1)
    */
    private static void buildKnots( int[] orgKnots, int aEndIndex, int aDegree )
    {
        // Example: endIndex 4 and order 3 give knots 0,0,0,1,2,3,3,3. The parameter then runs from
        // 0 to endIndex - order + 2 = 3, and the repeated end knots pin the curve to the first and
        // last points.
        int[] knots = orgKnots;
        int endIndex = aEndIndex;
        int degree = aDegree;
        
        // Open UniformKnots Vector
        for ( int i = 0; i <= endIndex + degree; i++ )
        {
            if ( i < degree )
            {
                // In case first knot value : first knot value is cumberstonesome below 1, must be changed to 0.
                knots[i] = 0;
            }
            else if ( ( degree <= i ) && ( i <= endIndex ) )
            {
                // In case of middle knot value
                knots[i] = i - degree + 1;
            }
            else if ( i > endIndex )
            {
                // In case of last knot vale : last knot vale is cumberstonesome over end+max+1, must be changed to end-max +2.
                knots[i] = endIndex - degree + 2;
            }
        }
    }

    /**
    * B-Spline basis function
    * Calculating recurrence formulas to get basis function value
    * @param knotIndex  knot index
    * @param order      order (r=degree+1)
    * @param knots      knot vectors
    * @param param      curve parameter
    * @return basis value
    */
    private double basisFunction( int knotIndex, int order, int[] knots, double param )
    {
        int i = knotIndex;
        int r = order;
        int[] k = knots;
        double u = param;
        double val;

        // Spans are half-open [k[i], k[i+1]), so at u equal to the last knot every order-1 basis
        // is 0.
        if ( r == 1 )
        {
            /////////////////////////////////////////
            // Beginning condition
            /////////////////////////////////////////
            if ( ( k[i] <= u ) && ( u < k[i + 1] ) )
            {
                val = 1.0;
            }
            else
            {
                val = 0.0;
            }
        }
        else if ( ( k[i + r - 1] == k[i] ) && ( k[i + r] == k[i + 1] ) )
        {
            /////////////////////////////////////////
            // In case that the length is 0
            /////////////////////////////////////////
            val = 0.0;
        }
        else if ( k[i + r - 1] == k[i] )
        {
            /////////////////////////////////////////
            // In case that the rt of left is 0
            /////////////////////////////////////////
            val = ( ( k[i + r] - u ) / ( k[i + r] - k[i + 1] ) ) * basisFunction( i + 1, r - 1, k, u );
        }
        else if ( k[i + r] == k[i + 1] )
        {
            /////////////////////////////////////////
            // In case that the rt of right is 0
            /////////////////////////////////////////
            val = ( ( u - k[i] ) / ( k[i + r - 1] - k[i] ) ) * basisFunction( i, r - 1, k, u );
        }
        else
        {
            /////////////////////////////////////////
            // Common condition
            /////////////////////////////////////////
            val = ( ( u - k[i] ) / ( k[i + r - 1] - k[i] ) ) * basisFunction( i, r - 1, k, u ) +
                   ( ( k[i + r] - u ) / ( k[i + r] - k[i + 1] ) ) * basisFunction( i + 1, r - 1, k, u );
        }
        return val;
    }

    /**
    * B-Spline evaluation (value at the parameter)
    * @param aKnots     knot vectors
    * @param endIndex   Control point index (index)
    * @param degree     Degree of sub-curve(r=degree+1)
    * @param aParamT    curve parameter
    * @param aKeiPoints control point/tangent vector
    * @param retPoint   receives the evaluated point
    */
    private void evaluatePoint( int[] aKnots, int endIndex, int degree, double aParamT, Vector3D[] aKeiPoints, float[] retPoint )
    {
        int k;
        float[] val = new float[3]; // maximum 3D coordinate
        val[0] = 0F;
        val[1] = 0F;
        val[2] = 0F;
        // Every control point is summed, although only those whose support contains u give a
        // nonzero basis.
        for ( k = 0; k <= endIndex; k++ )
        {
            double bai = basisFunction( k, degree, aKnots, aParamT );
            val[0] += (float)aKeiPoints[k].x * (float)bai;
            val[1] += (float)aKeiPoints[k].y * (float)bai;
            val[2] += (float)aKeiPoints[k].z * (float)bai;
        }
        retPoint[0] = val[0];
        retPoint[1] = val[1];
        retPoint[2] = val[2];
    }

    /**
    * Curve sampling 
    * Sample the spline curve on the parameter
    * @param endIndex   control point term
    * @param order      curve degree (r = degree + 1) 
    * @param aKeiPoints control point/tangent vector
    * @param sampleX    X value (param = sampling value)
    * @param sampleY    Y value (param = sampling value)
    * @param sampleZ    Z value (param = sampling value)
    * @param param      sampling number
    */
    private void sampleCurve( int endIndex, int order, Vector3D[] aKeiPoints, float[] sampleX, float[] sampleY, float[] sampleZ, int param )
    {
        float[] resPoint = new float[3]; // maximum 3D coordinate
        int[] knots;
        resPoint[0] = 0F;
        resPoint[1] = 0F;
        resPoint[2] = 0F;
        // determining knot vector
        knots = new int[endIndex + order + 1];
        buildKnots( knots, endIndex, order );
        // Determining sampling point
        double deltaParam = (double)( endIndex - order + 2 ) / ( param - 1 );

        double u = 0.0;
        // The loop stops one sample short. Because of the half-open spans, evaluating at the end
        // knot would give the origin, so the last sample is copied from the last point instead.
        for ( int i = 0; i < param - 1; i++ )
        {
            evaluatePoint( knots, endIndex, order, u, aKeiPoints, resPoint );

            sampleX[i] = resPoint[0];
            sampleY[i] = resPoint[1];
            sampleZ[i] = resPoint[2];
            u += deltaParam;
        }
        // Set last control point value 
        sampleX[param - 1] = aKeiPoints[endIndex].x;
        sampleY[param - 1] = aKeiPoints[endIndex].y;
        sampleZ[param - 1] = aKeiPoints[endIndex].z;
    }

    /**
    * Releases the sampled curve and control data.
    */
    public final void release()
    {
        posX = null;
        posY = null;
        posZ = null;
        tanX = null;
        tanY = null;
        tanZ = null;
        // Only the first pointCount slots were filled by load; the extra slot at the end is
        // already null.
        for ( int i = 0; i < pointCount; i++ )
        {
            controlPoints[i] = null;
            tangentPoints[i] = null;
        }
        controlPoints = null;
        tangentPoints = null;
        
    }
}

/*
 * Reads a control polygon from a resource and samples it as a clamped order-3 (quadratic) B-spline
 * into flat float arrays. load fills controlPoints and controlOffsets. computeSamples then runs
 * buildCurve twice with the same knots and parameter steps: once on the points into curveX/Y/Z,
 * and once on the offsets into tangentX/Y/Z. Because of this, sample k of both sets shares one
 * parameter value. buildCurve evaluates each sample through evaluatePoint, which weights every
 * control point with basisFunction.
 */
package template;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.InputStream;

public class BSplineCurve
{

    int ready;
    /**
     * Allocated with one slot more than pointCount; load never fills the last slot, so it stays
     * null.
     */
    Vector3D controlPoints[];
    int pointCount;
    Vector3D controlOffsets[];
    public float curveX[];
    public float curveY[];
    public float curveZ[];
    public float tangentX[];
    public float tangentY[];
    public float tangentZ[];
    private DataInputStream input;
    private boolean loaded;
    /**
     * Length of every output array, read from the resource; the last sample is pinned to the final
     * control point.
     */
    public int sampleCount;
    int segment;

    public BSplineCurve()
    {
        controlPoints = null;
        pointCount = 0;
        controlOffsets = null;
        curveX = null;
        curveY = null;
        curveZ = null;
        tangentX = null;
        tangentY = null;
        tangentZ = null;
        input = null;
        loaded = false;
        segment = 0;
    }

    /**
     * If opening or reading throws, the message is printed and computeSamples still runs with
     * whatever counts and points were read.
     */
    public void load(String _fileName)
    {
        pointCount = 0;
        int i = 0;
        float f = 0.0F;
        try
        {
            InputStream inputstream = this.getClass().getResourceAsStream(_fileName);
            input = new DataInputStream(inputstream);
            loaded = false;
        }
        catch(Exception _ex)
        {
            System.out.println(new StringBuffer().append("Exception in IFileReader").append(_ex.toString()).toString());
        }
        try
        {
            // Resource layout, read as big-endian shorts: point count, sample count, then for each
            // point x, y, z and three offset values; positions are multiplied by 8, offsets kept
            // as read.
            pointCount = input.readShort();
            sampleCount = input.readShort();
            controlPoints = new Vector3D[pointCount + 1];
            controlOffsets = new Vector3D[pointCount + 1];
            for(int j = 0; j < pointCount; j++)
            {
                controlPoints[j] = new Vector3D();
                controlOffsets[j] = new Vector3D();
                controlPoints[j].x = 8 * input.readShort();
                controlPoints[j].y = 8 * input.readShort();
                controlPoints[j].z = 8 * input.readShort();
                controlOffsets[j].x = input.readShort();
                controlOffsets[j].y = input.readShort();
                controlOffsets[j].z = input.readShort();
            }

            input.close();
            input = null;
        }
        catch(Exception _ex)
        {
            System.out.println("Exception in BSpline file Not found");
            try { if(input != null) input.close(); } catch(Exception _e) { }
            input = null;
        }
        segment = 0;
        // pointCount - 1 is the index of the last control point, passed as _degree; 3 is the
        // order.
        computeSamples(pointCount - 1, 3);
    }

    void computeSamples(int _degree, int _order)
    {
        int i = _degree;
        int j = _order;
        ready = 1;
        curveX = new float[sampleCount];
        curveY = new float[sampleCount];
        curveZ = new float[sampleCount];
        for(int k = 0; k < sampleCount; k++)
        {
            curveX[k] = 0.0F;
            curveY[k] = 0.0F;
            curveZ[k] = 0.0F;
        }
        // Points and offsets go through buildCurve with identical arguments, so index k of curve
        // and tangent arrays match.
        buildCurve(i, j, controlPoints, curveX, curveY, curveZ, sampleCount);
        tangentX = new float[sampleCount];
        tangentY = new float[sampleCount];
        tangentZ = new float[sampleCount];
        for(int l = 0; l < sampleCount; l++)
        {
            tangentX[l] = 0.0F;
            tangentY[l] = 0.0F;
            tangentZ[l] = 0.0F;
        }
        buildCurve(i, j, controlOffsets, tangentX, tangentY, tangentZ, sampleCount);
    }

    /**
     * Writes _degree + _order + 1 knots: _order zeros, then 1, 2, ... for the inner knots, then
     * copies of _degree - _order + 2 to the end. Example: 5 points give _degree 4, _order 3 and
     * knots 0,0,0,1,2,3,3,3.
     */
    void generateKnots(int _out[], int _degree, int _order)
    {
        for(int i = 0; i <= _degree + _order; i++)
        {
            if(i < _order)
                _out[i] = 0;
            else
            if(_order <= i && i <= _degree)
                _out[i] = i - _order + 1;
            else
            if(i > _degree)
                _out[i] = _degree - _order + 2;
        }

    }

    /**
     * Cox–de Boor recursion for basis _i at parameter _degree over knots _out. Order 1 is 1 on the
     * half-open span [_out[_i], _out[_i+1]) and 0 elsewhere. Higher orders blend two lower-order
     * terms, dropping any term whose knot difference is zero instead of dividing by it.
     */
    double basisFunction(int _i, int _order, int _out[], double _degree)
    {
        double d;
        if(_order == 1)
            if(_out[_i] <= _degree && _degree < (double)_out[_i + 1])
                d = 1.0D;
            else
                d = 0.0D;
        else
        if(_out[(_i + _order) - 1] == _out[_i] && _out[_i + _order] == _out[_i + 1])
            d = 0.0D;
        else
        if(_out[(_i + _order) - 1] == _out[_i])
            d = ((double)_out[_i + _order] - _degree) / ((double)_out[_i + _order] - (double)_out[_i + 1]) * basisFunction(_i + 1, _order - 1, _out, _degree);
        else
        if(_out[_i + _order] == _out[_i + 1])
            d = (_degree - (double)_out[_i]) / ((double)_out[(_i + _order) - 1] - (double)_out[_i]) * basisFunction(_i, _order - 1, _out, _degree);
        else
        d = (_degree - (double)_out[_i]) / ((double)_out[(_i + _order) - 1] - (double)_out[_i]) * basisFunction(_i, _order - 1, _out, _degree) + ((double)_out[_i + _order] - _degree) / ((double)_out[_i + _order] - (double)_out[_i + 1]) * basisFunction(_i + 1, _order - 1, _out, _degree);
        return d;
    }

    void evaluatePoint(int _out[], int _i, int _order, double _degree, Vector3D _controlPoints[], float _outPoint[])
    {
        float f[] = new float[3];
        f[0] = 0.0F;
        f[1] = 0.0F;
        f[2] = 0.0F;
        // Every control point 0.._i is weighted; the result is written into _outPoint so one array
        // serves all samples.
        for(int j = 0; j <= _i; j++)
        {
            double d2 = basisFunction(j, _order, _out, _degree);
            f[0] += (float)_controlPoints[j].x * (float)d2;
            f[1] += (float)_controlPoints[j].y * (float)d2;
            f[2] += (float)_controlPoints[j].z * (float)d2;
        }

        _outPoint[0] = f[0];
        _outPoint[1] = f[1];
        _outPoint[2] = f[2];
        f = null;
    }

    public void buildCurve(int _i, int _order, Vector3D _controlPoints[], float _outX[], float _outY[], float _outZ[], int _count)
    {
        int j = 0;
        float af[] = new float[3];
        af[0] = 0.0F;
        af[1] = 0.0F;
        af[2] = 0.0F;
        int ai[] = new int[_i + _order + 1];
        generateKnots(ai, _i, _order);
        // Range end equals the last knot, _i - _order + 2; with 5 points that is 3, and 11 samples
        // step it by 0.3.
        double d2 = (_i - _order) + 1 + 1;
        double d3 = d2 / (double)(_count - 1);
        double d4 = 0.0D;
        // Only _count - 1 samples are evaluated, so t stops one step short of the range end, where
        // the half-open order-1 spans would make every weight 0.
        for(int l = 0; l < _count - 1; l++)
        {
            evaluatePoint(ai, _i, _order, d4, _controlPoints, af);
            _outX[l] = af[0];
            _outY[l] = af[1];
            _outZ[l] = af[2];
            d4 += d3;
        }

        // The final sample is copied straight from control point _i, the end point of a clamped
        // curve.
        _outX[_count - 1] = _controlPoints[_i].x;
        _outY[_count - 1] = _controlPoints[_i].y;
        _outZ[_count - 1] = _controlPoints[_i].z;
        ai = null;
        af = null;
    }

    public void clear()
    {
        curveX = null;
        curveY = null;
        curveZ = null;
        tangentX = null;
        tangentY = null;
        tangentZ = null;
        // The bound is pointCount, so the spare last slot, already null, is not visited.
        for(int j = 0; j < pointCount; j++)
        {
            controlPoints[j] = null;
            controlOffsets[j] = null;
        }

        controlPoints = null;
        controlOffsets = null;
    }
}

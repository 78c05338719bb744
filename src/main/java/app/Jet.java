/*
 * Models one air jet as a flat triangular trigger zone anchored at origin along one axis of
 * direction, and turns a point inside that zone into a push vector. Callers run init with the
 * jet's position, fixed-point direction and active flag, then call resolveCollision for each point
 * to test. release drops both vectors, and resolveCollision cannot be called after that.
 * resolveCollision sets collided and horizontal, and they stay readable afterwards. The isAlt flag
 * switches to the longer span pair and to topSize instead of baseSize.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class Jet
{
	public Vector3D	origin;
	public Vector3D	direction;
	public boolean	collided;
	public boolean	active;
	public boolean	horizontal;
	
	/**
	 * Length of the triangle along the jet and its half-width across it. resolveCollision also
	 * sums their squares into the cull radius, 4500*4500+2400*2400 = 26010000 here.
	 */
	int longSpan=4500,shortSpan=2400;
	/**
	 * Same pair for isAlt calls, giving a squared cull radius of 30760000.
	 */
	int longSpanAlt=5000,shortSpanAlt=2400;
	/**
	 * Push strength at the jet's base, chosen in init. Normal calls use baseSize and isAlt calls
	 * use topSize.
	 */
	int baseSize,topSize;
	
	Jet()
	{
	}
	
	/**
	 * Must run before resolveCollision, which reads origin and direction. Both vectors are kept by
	 * reference, so if the caller later changes them, the jet changes too.
	 */
	public void init(Vector3D origin,Vector3D direction,boolean active)
	{
		this.origin=new Vector3D(0,0,0);
		this.direction=new Vector3D(0,0,0);
		this.active=false;
		collided=false;
		horizontal=false;
		this.origin=origin;
		this.direction=direction;
		this.active=active;
		// Jets pointing along y get the much larger sizes 190/210, and jets along x or z get
		// 12/15.
		if(this.direction.y!=0)
		{
			baseSize=190;
			topSize=210;
		}
		else
		{
			baseSize=12;
			topSize=15;
		}
	}
	
	public void setActive(boolean active)
	{
		this.active=active;
	}
	
	public boolean getActive()
	{
		return this.active;
	}
	
	// Builds the jet's trigger triangle and returns the push for a point inside it
	public Vector3D resolveCollision(Vector3D point,boolean isAlt)
	{

		Vector3D adjust=new Vector3D(0,0,0);
		// Squared distance is compared with the squared span sum, so no square root is needed. A
		// point farther than that from origin gets a zero adjust without any triangle work.
		int dist=(point.x-origin.x)*(point.x-origin.x)+(point.y-origin.y)*(point.y-origin.y)+(point.z-origin.z)*(point.z-origin.z);
		int radius=0;
		if(isAlt)
			radius=longSpanAlt*longSpanAlt+shortSpanAlt*shortSpanAlt;
		else
			radius=longSpan*longSpan+shortSpan*shortSpan;
		if(dist<radius)
		{
			try
			{
				Vector3D	delta=new Vector3D(0,0,0);
				Vector3D	verts[]=new Vector3D[3];
				for(int i=0;i<3;i++)
					verts[i]=new Vector3D(0,0,0);
				Vector3D	ignore=new Vector3D(0,0,0);
				Vector3D	span=new Vector3D(0,0,0);
				Vector3D	reference;
				// This local shortSpan shadows the field, so the branches below reach the field as
				// this.shortSpan.
				int	baseHalf=0,shortSpan=0,dim3=0;
				int	d1=0,d2=0,depth=0;
				if(isAlt)
				{
					// Direction components are fixed point with 4096 as one, so direction.x/4096
					// is -1 or 1 for an axis-aligned unit vector and picks the side the triangle
					// extends to. The branches are tested x, then z, then y, so a later matching
					// branch overwrites the triangle.
					if(direction.x!=0)
					{
						// verts[0] is the origin object itself here. For that reason the height
						// snap below replaces it with a new vector instead of writing into its y.
						verts[0]=origin;
						verts[1].x=origin.x+longSpanAlt*(direction.x/4096);
						verts[1].y=origin.y;
						verts[1].z=origin.z-shortSpanAlt;
						verts[2].x=origin.x+longSpanAlt*(direction.x/4096);
						verts[2].y=origin.y;
						verts[2].z=origin.z+shortSpanAlt;
						delta=new Vector3D(0,(1)*4096,0);
						horizontal=true;
					}
					if(direction.z!=0)
					{
						verts[0]=origin;
						verts[1].x=origin.x-shortSpanAlt;
						verts[1].y=origin.y;
						verts[1].z=origin.z+longSpanAlt*(direction.z/4096);
						verts[2].x=origin.x+shortSpanAlt;
						verts[2].y=origin.y;
						verts[2].z=origin.z+longSpanAlt*(direction.z/4096);
						delta=new Vector3D(0,(1)*4096,0);
						horizontal=true;
					}
					// A vertical jet's triangle stands upright, with its apex 800 below origin and
					// its far corners set diagonally at plus and minus shortSpanAlt in both x and
					// z. The triangle test gets span, not delta, as its axis.
					if(direction.y!=0)
					{
						verts[0].x=origin.x;
						verts[0].y=origin.y-800;
						verts[0].z=origin.z;
						verts[1].x=origin.x+shortSpanAlt;
						verts[1].y=origin.y+longSpanAlt*(direction.y/4096);
						verts[1].z=origin.z+shortSpanAlt;
						verts[2].x=origin.x-shortSpanAlt;
						verts[2].y=origin.y+longSpanAlt*(direction.y/4096);
						verts[2].z=origin.z-shortSpanAlt;
						delta=new Vector3D(0,0,(-1)*4096);
						span=new Vector3D(0,0,(1)*4096);
						horizontal=false;
					}
				dim3=topSize;
				baseHalf=longSpanAlt;
				shortSpan=shortSpanAlt;
				}
				else
				{
					if(direction.x!=0)
					{
						verts[0]=origin;
						verts[1].x=origin.x+longSpan*(direction.x/4096);
						verts[1].y=origin.y;
						verts[1].z=origin.z-this.shortSpan;
						verts[2].x=origin.x+longSpan*(direction.x/4096);
						verts[2].y=origin.y;
						verts[2].z=origin.z+this.shortSpan;
						delta=new Vector3D(0,(1)*4096,0);
						horizontal=true;
					}
					if(direction.z!=0)
					{
						verts[0]=origin;
						verts[1].x=origin.x-this.shortSpan;
						verts[1].y=origin.y;
						verts[1].z=origin.z+longSpan*(direction.z/4096);
						verts[2].x=origin.x+this.shortSpan;
						verts[2].y=origin.y;
						verts[2].z=origin.z+longSpan*(direction.z/4096);
						delta=new Vector3D(0,(1)*4096,0);
						horizontal=true;
					}
					if(direction.y!=0)
					{
						// Same upright layout for normal calls, with the apex 400 below origin and
						// the corners widened by 100.
						verts[0].x=origin.x;
						verts[0].y=origin.y-400;
						verts[0].z=origin.z;
						verts[1].x=origin.x+this.shortSpan+100;
						verts[1].y=origin.y+longSpan*(direction.y/4096);
						verts[1].z=origin.z+this.shortSpan+100;
						verts[2].x=origin.x-this.shortSpan-100;
						verts[2].y=origin.y+longSpan*(direction.y/4096);
						verts[2].z=origin.z-this.shortSpan-100;
						delta=new Vector3D(0,0,(-1)*4096);
						span=new Vector3D(0,0,(1)*4096);
						horizontal=false;
					}
					dim3=baseSize;
					baseHalf=longSpan;
					shortSpan=this.shortSpan;
				}

				reference=point;
				if(active)
				{
					if(horizontal)
					{
						// Within 800 of the jet's height, the triangle is moved to the point's own
						// y, so a body slightly above or below the jet can still test as inside.
						if(Math.abs(verts[0].y-point.y)<800)
						{
							verts[0]=new Vector3D(verts[0].x,point.y,verts[0].z);
							verts[1].y=point.y;
							verts[2].y=point.y;
						}
						collided=MainCanvas.insideTriangle(reference,verts,delta);
						if(collided)
						{
							if(direction.x!=0)
							{
								// The push falls off linearly from dim3 at the apex to zero at the
								// far edge. For example, baseSize 12, direction.x 4096 and a point
								// 2250 along x give 12*1*(4500-2250)/4500 = 6.
								adjust.x=dim3*(direction.x/4096)*(baseHalf-Math.abs(reference.x-verts[0].x))/baseHalf;
							}
							if(direction.z!=0)
							{
								adjust.z=dim3*(direction.z/4096)*(baseHalf-Math.abs(reference.z-verts[0].z))/baseHalf;
							}

						}
					}
					if(!horizontal)
					{
						// A vertical jet also needs the point within 1200 of origin in z before
						// the triangle test counts.
						collided=(Math.abs(reference.z-verts[0].z)<1200&&MainCanvas.insideTriangle(reference,verts,span));
						if(collided)
						{
							// Height is measured from the lowered apex. For example, baseSize 190,
							// direction.y 4096 and a point 1850 above origin, which is 2250 above
							// the apex, give 190*(4500-2250)/4500 = 95.
							adjust.y=dim3*(direction.y/4096)*(baseHalf-(reference.y-verts[0].y))/baseHalf;
						}
					}
				}
				for(int i=0;i<3;i++)
				{
					verts[i]=null;
				}
				verts=null;
				delta=null;
				ignore=null;
				Object obj=null;
			}
			catch(Exception ex)
			{
				System.out.println("jets error"+ex);
			}
		}
		// The vector is zero when the point is out of range, the jet is inactive, the point misses
		// the triangle or an exception was caught.
		return adjust;
	}
	
	public void release()
	{
		// resolveCollision reads origin before its try block, so a released jet throws there if
		// tested again.
		origin=null;
		direction=null;
	}
}

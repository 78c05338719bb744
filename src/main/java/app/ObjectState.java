/*
 * Holds one object's kind, points, indices, timer and flags, plus a Vehicle box of size 185, 10,
 * 185 built around center.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

class ObjectState{

	public byte kind;
	public Vector3D []points;
	public int []indices;
	public int count;
	public Vector3D center=new Vector3D(0,0,0);
	int timer;
	boolean active;
	Vehicle bounds;
	boolean visible;
	public ObjectState()
	{
		count=0;
		timer=0;
		active=false;
		visible=false;
		bounds=new Vehicle(center,new Vector3D(185,10,185));
	}




}

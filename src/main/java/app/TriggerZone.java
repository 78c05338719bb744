/*
 * Wraps a position with a Vehicle bounds box and, when set up with a trigger, a taller trigger
 * box, testing another Vehicle against either and storing the result in inside.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class TriggerZone{
	public boolean inside=false;
	public Vector3D position;
	Vehicle triggerBounds;
	public boolean fired;
	Vehicle bounds;
	public boolean triggered;
	TriggerZone()
	{
		triggered=false;
		position=new Vector3D(0,0,0);
	}
	
	public void setup(Vector3D center,Vector3D size)
	{
		position.x=center.x;
		position.y=center.y;
		position.z=center.z;
		bounds=new Vehicle(center,size);
		
	}
	/**
	 * The trigger box keeps the size's x and z but adds 1500 to y, so size (5,1,5) gives a trigger
	 * of (5,1501,5).
	 */
	public void setupWithTrigger(Vector3D center,Vector3D size,boolean blah)
	{
		position.x=center.x;
		position.y=center.y;
		position.z=center.z;
		Vector3D temp=new Vector3D(0,0,0);
		temp.x=size.x;
		temp.y=size.y+1500;
		temp.z=size.z;
		bounds=new Vehicle(center,size);
		triggerBounds=new Vehicle(center,temp);
		fired=false;
	}
	public boolean checkBounds(Vehicle char02)
	{
		
		inside=bounds.intersectsBox(char02);
		return inside;
	}
	public boolean checkTrigger(Vehicle char02)
	{
		
		inside=triggerBounds.intersectsBox(char02);
		return inside;
	}
	/**
	 * Needs setupWithTrigger first, since setup leaves triggerBounds unset.
	 */
	public void release()
	{
		triggerBounds.clear();
		triggerBounds=null;
		bounds.clear();
		bounds=null;
		position=null;
	}
	public void releaseBounds()
	{
	
		bounds.clear();
		bounds=null;
		position=null;
	}
	
	public void markTriggered()
	{
		triggered=true;
	}
	
}

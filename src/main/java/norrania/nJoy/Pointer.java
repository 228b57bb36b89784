/*
 * Holds a pointer's last known X and Y position.
 */
package norrania.nJoy;

public class Pointer 
{
	public float lastX;
	public float lastY;

	public Pointer(float X, float Y)
	{
		this.lastX = X;
		this.lastY = Y;
	}
}

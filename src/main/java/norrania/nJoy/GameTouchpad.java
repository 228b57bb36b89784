/*
 * Turns a held touch into joystick-style mouse movement. onTouchEvent keeps the finger's clamped
 * offset from its down point in volatile fields, and the two threads started for each touch read
 * those fields and keep sending small X and Y moves through NDCProtocol until the touch ends. The
 * threads sleep less as the offset grows.
 */
package norrania.nJoy;

import android.view.MotionEvent;

import java.io.IOException;

public class GameTouchpad extends MouseTouchpad {

	public int MaxDeltaX = 0;
	public int MaxDeltaY = 0;
	private final int pixelJump = 2;
	private final int minMovePixelsRequired = 10;
	
	private int startingPointerX = 0;
	private int startingPointerY = 0;
	private volatile int lastDeltaX = 0;
	private volatile int lastDeltaY = 0;
	// Counts touches, so that the move threads of an earlier touch stop when a new one begins.
	private volatile int touches = 0;
	
	public GameTouchpad(int MaxDeltaX, int MaxDeltaY)
	{
		this.MaxDeltaX = MaxDeltaX;
		this.MaxDeltaY = MaxDeltaY;
	}
	
	@Override
	public void onTouchEvent(MotionEvent event)
	{
		try {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				onTouchDown();
				startingPointerX = (int) event.getX();
				startingPointerY = (int) event.getY();
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				onTouchUp();
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// Offset from the down point, clamped to plus or minus MaxDeltaX; with MaxDeltaX
				// 50, an 80 px move to the right stores 50.
				lastDeltaX = (int)(event.getX() - startingPointerX);
				if (Math.abs(lastDeltaX) > MaxDeltaX)
					lastDeltaX = (lastDeltaX > 0) ? MaxDeltaX : -MaxDeltaX;
					
				lastDeltaY = (int)(event.getY() - startingPointerY);
				if (Math.abs(lastDeltaY) > MaxDeltaY)
					lastDeltaY = (lastDeltaY > 0) ? MaxDeltaY : -MaxDeltaY;
			} 		
		} 
		catch (IOException e) {}
	}
	
	private int calculateMouseMoveInterval(int value, int max)
	{
		final int MaxThreadTime = 150;
		//Decrease Thread time increase sensitivity.
		return MaxThreadTime - Math.min((int)(value * 1.3f), MaxThreadTime) + 10;
	}
	
	@Override
	public void onTouchDown() throws IOException
	{
		super.onTouchDown();
		final int touch = ++touches;
		
		//X-Axis Thread
		new Thread(new Runnable() 
		{
			public void run() 
			{
				while (IsTouchDown() && touch == touches)
				{
					try 
					{
						// Offsets under 10 px send a zero move, a dead zone; otherwise each pass
						// moves a fixed 2 px toward the offset's sign, so speed comes only from
						// the sleep interval.
						int jump = (Math.abs(lastDeltaX) >= minMovePixelsRequired) ? ((lastDeltaX > 0) ? pixelJump : -pixelJump) : 0;
						
						NDCProtocol.sendMouseMoveEvent(jump, 0);
					} 
					catch (IOException e) {}
					
					try { Thread.sleep(calculateMouseMoveInterval(Math.abs(lastDeltaX), MaxDeltaX)); } 
					catch (InterruptedException e) {}
				}
	        }
	    }).start();
		
		//Y-Axis Thread
		new Thread(new Runnable() 
		{
			public void run() 
			{
				while (IsTouchDown() && touch == touches)
				{
					try 
					{
						int jump = (Math.abs(lastDeltaY) >= minMovePixelsRequired) ? ((lastDeltaY > 0) ? pixelJump : -pixelJump) : 0;
						
						NDCProtocol.sendMouseMoveEvent(0, jump);
					} 
					catch (IOException e) {}
					
					try { Thread.sleep(calculateMouseMoveInterval(Math.abs(lastDeltaY), MaxDeltaY)); } 
					catch (InterruptedException e) {}
				}
	        }
	    }).start();
	}
	
	@Override
	public void onTouchUp() throws IOException
	{
		super.onTouchUp();

		// Zeroing keeps the next touch's threads from starting with the old offset before its
		// first move event arrives.
		lastDeltaX = 0;
		lastDeltaY = 0;
	}
	
}

/*
 * Reads touches as mouse taps and drags and sends them to the host through NDCProtocol. A short,
 * nearly still touch counts as a tap, and a thread waits tapTimeout ms before sending one left
 * click per counted tap. Touching down while a tap is pending holds the left button for a drag
 * until release.
 */
package norrania.nJoy;

import android.view.MotionEvent;

import java.io.IOException;
import java.util.Date;

public class MouseTouchpad 
{	
	//Needed elements for tap experience.
	public int tapTimeout = 110;

	private long lastTouchTime;
	private boolean isDragging = false;
	private int tapCount = 0;
	private boolean isTapThreadRunning = false;
	private volatile boolean isTouchDown = false;
	private float pointerDownX;
	private float pointerDownY;
	private float pointerUpX;
	private float pointerUpY;
	
	public boolean IsTouchDown() { return isTouchDown; }
	
	public void onTouchEvent(MotionEvent event)
	{
		try {
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				pointerDownX = event.getX();
				pointerDownY = event.getY();
				onTouchDown(); 
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				pointerUpX = event.getX();
				pointerUpY = event.getY();
				onTouchUp();
			}
			
			NDCProtocol.sendTouchEvent(event);
		} catch (IOException e) {}	
	}
	
	public void onTouchDown() throws IOException
	{
		isTouchDown = true;
		
		long currentTouchTime = new Date().getTime();
		
		// A pending counted tap means tap-then-hold, so the button is held for a drag, and the tap
		// thread skips its clicks if the drag is still on when it wakes.
		if (tapCount == 1)
		{
			isDragging = true;
			NDCProtocol.sendMouseEvent(NDCProtocol.MouseButtons.LEFT_DOWN);
		}
		
		lastTouchTime = currentTouchTime;
	}
	
	public void onTouchUp() throws IOException
	{
		isTouchDown = false;
		
		long currentTouchTime = new Date().getTime();
		
		float timePassed = currentTouchTime - lastTouchTime;
		boolean isTimedOut = timePassed > tapTimeout;
		
		if (isDragging)
		{
			if (isTimedOut)
			{
				NDCProtocol.sendMouseEvent(NDCProtocol.MouseButtons.LEFT_UP);
			}
			else
			{
				// A drag released within tapTimeout sends the release and then two more clicks,
				// spaced 30 and 50 ms apart.
				NDCProtocol.sendMouseEvent(NDCProtocol.MouseButtons.LEFT_UP);
				try {
					Thread.sleep(30);
				} catch (InterruptedException e1) {}
				NDCProtocol.sendMouseEvent(NDCProtocol.MouseButtons.LEFT_DOWN);
				NDCProtocol.sendMouseEvent(NDCProtocol.MouseButtons.LEFT_UP);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {}
				NDCProtocol.sendMouseEvent(NDCProtocol.MouseButtons.LEFT_DOWN);
				NDCProtocol.sendMouseEvent(NDCProtocol.MouseButtons.LEFT_UP);
			}
			isDragging = false;
		}
		else if (!isTimedOut)
		{
			// Both axes must move at most Settings.maxTapDistance between down and up for the
			// touch to count as a tap.
			if ( (Math.abs(pointerDownX - pointerUpX) <= Settings.maxTapDistance)
					&&
					(Math.abs(pointerDownY - pointerUpY) <= Settings.maxTapDistance))
			{	
				tapCount++;
				
				if (!isTapThreadRunning)
				{
					isTapThreadRunning = true;
					
					new Thread(new Runnable()
					{
						@Override
						public void run() 
						{
							try 
							{
								Thread.sleep(tapTimeout);
							
								if (tapCount > 0)
								{
									if (!isDragging)
									{
										for(int i = 1; i <= tapCount; i++)
										{
											NDCProtocol.sendMouseEvent(NDCProtocol.MouseButtons.LEFT_DOWN);
											NDCProtocol.sendMouseEvent(NDCProtocol.MouseButtons.LEFT_UP);
										}
									}
								}
	
								// Reset after each batch, so taps arriving during the wait join
								// this batch and later ones start a new thread.
								tapCount = 0;
								isTapThreadRunning = false;
							} 
							catch (InterruptedException e) {} 
							catch (IOException e) {}
							
						}}).start();
				}
				
				lastTouchTime = 0;				
			}
		}
	}
}

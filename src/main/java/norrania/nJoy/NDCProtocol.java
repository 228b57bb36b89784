/*
 * Android client for a desktop remote-control server. connect opens a TCP socket and a UDP socket
 * to IP, then reads framed server replies on a background thread and turns list replies into
 * dialogs on the UI thread. The send methods build messages as one type byte followed by
 * big-endian fields from DataOutputStream. sendBytes queues TCP messages for a send thread that
 * drains msgQueue in order, and sends UDP messages at once. All state is static and shared, so
 * connect must run on the UI thread with an Activity context before any send or request method,
 * and disconnect tears that state down.
 */
package norrania.nJoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import norrania.nJoy.Activities.GameActivity;
import norrania.nJoy.Activities.SystemActivity;
import norrania.nJoy.NDCMessages.GameList;
import norrania.nJoy.NDCMessages.INDCMessage;
import norrania.nJoy.NDCMessages.NDCMessage;
import norrania.nJoy.NDCMessages.PlayerKeysList;
import norrania.nJoy.NDCMessages.WindowsList;

/**
 * Only static members are used, so one connection at a time is shared by every activity that calls
 * in.
 */
public class NDCProtocol
{
	/**
	 * Must be set before connect; both the TCP socket and the UDP connect use it.
	 */
	public static String 		IP;
	/**
	 * Loop flag of the discovery thread, cleared by stopDiscovering or when the listening socket
	 * can't be bound.
	 */
	public static boolean		discoverHost = false;
	public static Socket     	client;
	/**
	 * Shared by discovery, where it is bound to UDPPort, and by the connection, where connect
	 * creates and connects a new one only when this is null.
	 */
	public static DatagramSocket udpClient;
	/**
	 * Set by the connection thread once both sockets are open; the send and read loops run while
	 * it is true.
	 */
	static boolean				alive=false;
	/**
	 * Cast to Activity throughout, so it must be one; disconnect sets it to null.
	 */
	public static Context 		context;
	public static ProgressDialog connectionDiag;
	/**
	 * Shown by the request methods; the analyze methods act only while it is showing, so a reply
	 * that arrives after the user cancels it is ignored.
	 */
	static ProgressDialog loadingDiag;
	public static Handler 		uiHandler;	
	// The UI thread queues and clears while the send thread reads and removes, so each call is
	// synchronized.
	public static List<byte[]> 	msgQueue = Collections.synchronizedList(new ArrayList<byte[]>());
	public static int			TCPPort = 2020;
	public static int			UDPPort = 2020;
	/**
	 * Sent to the server in sendDeviceInfo.
	 */
	public static int			protocol_code = 7;
	
	/**
	 * First byte of every message in either direction; the read loop dispatches on five of these
	 * values.
	 */
	public class MessageTypes
	{
		public static final byte TOUCH_EVENT   		= 0x01;
		public static final byte MOUSE_EVENT   		= 0x02;
		public static final byte WINDOWS_MESSAGE 	= 0x03;
		public static final byte DEVICE_SETTINGS   	= 0x04;
		public static final byte JOYSTICK_BUTTON   	= 0x05;
		public static final byte MEDIA_CONTROL   	= 0x06;
		public static final byte TRACKBALL_EVENT   	= 0x07;
		public static final byte GAME_LIST   		= 0x08;
		public static final byte LAUNCH_GAME   		= 0x09;
		public static final byte GAME_MODE   		= 0x0A;
		public static final byte SYSTEM_MODE   		= 0x0B;
		public static final byte PLAYER_KEYS_LIST   = 0x0C;
		public static final byte SELECT_PLAYER   	= 0x0D;
		public static final byte WINDOWS_LIST   	= 0x0E;
		public static final byte SELECT_WINDOW   	= 0x0F;
		public static final byte MOUSE_MOVE_EVENT   = 0x10;
		public static final byte DEVICE_INFO   		= 0x64;
	}
	
	/**
	 * Chooses the path taken in sendBytes.
	 */
	public class ProtocolType
	{
		public static final byte TCP				= 0x0;
		public static final byte UDP				= 0x1;
	}
	
	/**
	 * Each value is a distinct bit, sent as the single payload byte of MOUSE_EVENT.
	 */
	public class MouseButtons
	{
		public static final byte LEFT_DOWN		= 0x02;
		public static final byte LEFT_UP		= 0x04;
		public static final byte RIGHT_DOWN		= 0x08;
		public static final byte RIGHT_UP		= 0x10;
		public static final byte MIDDLE_DOWN	= 0x20;
		public static final byte MIDDLE_UP		= 0x40;
	}
	
	/**
	 * Sent as the byte after the type in WINDOWS_MESSAGE, ahead of the length-prefixed data.
	 */
	public class WindowsMessages
	{
		public static final byte TYPE_KEYBOARD 	= 0x00;
		public static final byte CLOSE_WINDOW   = 0x01;
		public static final byte MAXRESTORE_WINDOW = 0x02;
		public static final byte MINIMIZE_WINDOW = 0x03;
		public static final byte GOTODESKTOP   	= 0x04;
		public static final byte RUN   			= 0x05;
		public static final byte MYCOMPUTER   	= 0x06;
		public static final byte DOCUMENTS   	= 0x07;
		public static final byte WEBSITE   		= 0x08;
		public static final byte MAGNIFY   		= 0x09;
		public static final byte UTILITIES   	= 0x0A;
		public static final byte MONITOROFF   	= 0x0B;
	}
	
	/**
	 * Sent as the last byte of a JOYSTICK_BUTTON message.
	 */
	public class JoystickButton
	{
		public static final byte A    			= 0x0;
		public static final byte B    			= 0x1;
		public static final byte X    			= 0x2;
		public static final byte Y    			= 0x3;
		public static final byte UP   			= 0x4;
		public static final byte DOWN 			= 0x5;
		public static final byte LEFT 			= 0x6;
		public static final byte RIGHT			= 0x7;
		public static final byte TILT_UP		= 0x8;
		public static final byte TILT_DOWN		= 0x9;
		public static final byte TILT_LEFT		= 0xA;
		public static final byte TILT_RIGHT		= 0xB;
		public static final byte SHAKE			= 0xC;
		public static final byte TRACKBALL		= 0xD;
		public static final byte SEARCH			= 0xE;
		public static final byte BACK			= 0xF;
		public static final byte G				= 0x10;
		public static final byte H				= 0x11;
		public static final byte START			= 0x12;
		public static final byte SELECT			= 0x13;
		public static final byte NO_BUTTON		= 0x7F;
	}
	
	public class MediaButton
	{
		public static final byte Previous = 0x0;
		public static final byte Next 	 = 0x1;
		public static final byte PlayStop = 0x2;
	}
	
	/**
	 * Must be called on the UI thread, because new Handler() binds to the calling thread's looper
	 * and the dialogs need it; the context must be an Activity.
	 */
	public static void connect(Context context)
	{
		// Drops anything queued in an earlier session so it isn't sent to the new server.
		msgQueue.clear();
		// Touch tracking starts empty for the new connection.
		Pointers = new ArrayList<Pointer>();
		uiHandler = new Handler();

		NDCProtocol.context = context;

		connectionDiag = new ProgressDialog(NDCProtocol.context);
		connectionDiag.setCancelable(true);
        connectionDiag.setMessage("Connecting...");
        // Cancelling the wait also finishes the activity, though the connection thread keeps
        // running until its attempt ends.
        connectionDiag.setOnCancelListener (new DialogInterface.OnCancelListener() {  
        	@Override
            public void onCancel(DialogInterface dialog) {
            	((Activity)NDCProtocol.context).finish();
            }});
        connectionDiag.show();

		// Drains the queue head first, polling every 10 ms. An IOException ends this thread
		// silently, and the read loop then finds the broken socket on its own.
		final Thread sendThread = new Thread(new Runnable() 
		{
		    public void run() 
		    {
		        try 
		        {
		        	OutputStream outToServer = client.getOutputStream();

		    		while(alive)
	    			{
	        			while(msgQueue.size()>0)
	        			{
	        				// The head is read and only removed after it has been written, so a
	        				// failed write leaves it queued.
	        				byte[] m = msgQueue.get(0);	        				
	        				
	        				outToServer.write(m);	        				
	    					outToServer.flush();
	    					// The UI thread can clear the queue in connect while a write is in
	    					// progress, so the size is checked again before the remove.
	    					if(msgQueue.size()>0)
		        				msgQueue.remove(0);
	        			}
	        			
	        			try {Thread.sleep(10);} catch (InterruptedException e){}
	    			}
	            } 
	            catch (IOException e) 
	            {
	            }
	        }
	    });
		
		Thread connectionThread = new Thread(new Runnable() 
		{
		    public void run() 
		    {
	        	// The empty message marks success; each catch replaces it with the failure's
	        	// message.
	        	Exception ex = new Exception("");
	        	
		        try 
		        {
		           client = new Socket(IP, TCPPort);
		           // The read array at 276 is sized from the receive buffer size the socket
		           // reports.
		           client.setReceiveBufferSize(200);
		           client.setSendBufferSize(200);
		           // Disables Nagle's algorithm so short input messages go out without waiting to
		           // be batched.
		           client.setTcpNoDelay(true);

		           if(NDCProtocol.udpClient==null)
		           {
		        	   udpClient = new DatagramSocket();
		        	   udpClient.connect(InetAddress.getByName(IP),UDPPort);
		           }
		           
		           // Set only after every socket has opened, so a failure leaves alive false and
		           // neither loop runs.
		           alive = true;
		        } 
		        catch (UnknownHostException e)
		        {
		        	ex = new Exception(e.getMessage());
		        }
		        catch (IOException e) 
		        {
		        	ex = new Exception(e.getMessage());
		        }
		        
		        final Exception finalEx = ex;

		    	// When the activity is already finishing, nothing is posted and the thread ends
		    	// without reading.
		    	if(NDCProtocol.context != null && !((Activity)NDCProtocol.context).isFinishing())
		    	{
		    		// Runs on the UI thread while the connection thread goes on to the check at
		    		// 265, so the two branches run at the same time.
		    		uiHandler.post(new Runnable() 
				    {
				    	@Override
						public void run() 
						{
				    		if(connectionDiag != null && connectionDiag.isShowing())
				    			connectionDiag.dismiss();
				    		
				    		if(finalEx.getMessage() == "")
				    		{
				    			try {
				    				// Both go into the TCP queue, settings first, which is the
				    				// order the send thread writes them in.
				    				sendDeviceSettings();
				    				sendDeviceInfo(NDCProtocol.context);
								} catch (IOException e) {}
				    		}
				    		else
				    		{
				    			AlertDialog.Builder builder = new AlertDialog.Builder(NDCProtocol.context);
					    		builder.setTitle("Unable to connect");
					    		builder.setMessage(finalEx.getMessage());
					    		builder.setIcon(android.R.drawable.ic_dialog_alert);
					    		builder.setCancelable(true);
					    		builder.setNeutralButton("Close", new DialogInterface.OnClickListener() 
					    		{
					    			public void onClick(DialogInterface dialog, int id) 
					    			{
					    				((Activity)NDCProtocol.context).finish(); 
					    			}
					    		});
					    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {	    			
									@Override
									public void onCancel(DialogInterface dialog) {
										((Activity)NDCProtocol.context).finish();										
									}
					    		});
					    		AlertDialog alert = builder.create();
					    		alert.show();
					    		// Leaves only this runnable; the connection thread takes its own
					    		// branch at 265.
					    		return;
				    		}
				    	}});
		    		
		    		// The same success check as the UI runnable, so the send thread and the read
		    		// loop start only after a good connect.
		    		if(finalEx.getMessage() == "")
		    		{
		    			sendThread.start();
			    			
		    			// The start of a message that the last read cut short, kept for the next one.
		    			byte[] rest = new byte[0];
		    	        while(alive)
		    	        {
		    	        	try 
		    	        	{
		    	        		InputStream inFromServer = client.getInputStream();
		    	        		byte[] read = new byte[client.getReceiveBufferSize()];
	    	        			// Blocks until bytes arrive; -1 means the server closed the
	    	        			// stream, which ends the loop.
	    	        			int count = inFromServer.read(read, 0, read.length);
	    	        			if(count==-1) break;
	    	        			// Only the bytes read count, after those kept from the last read.
	    	        			byte[] b = Arrays.copyOf(rest, rest.length + count);
	    	        			System.arraycopy(read, 0, b, rest.length, count);
	    	        			rest = new byte[0];
	    	        			
	    	        			for(int i=0;i<b.length;i++)
	    	        			{
	    	        				// Every offset of the buffer is tried as a message start. When
	    	        				// a message is found, the index, with the loop's own increment,
	    	        				// moves on to the byte right after it.
	    	        				INDCMessage message;
	    	        				// A message that runs past the bytes read so far is read again
	    	        				// whole once the rest has come.
	    	        				try { message = NDCMessage.FromBytes(b, i); }
	    	        				catch (IndexOutOfBoundsException e) { rest = Arrays.copyOfRange(b, i, b.length); break; }
	    	        				// Null means no message starts at i, so the scan moves on by
	    	        				// one byte.
	    	        				if(message != null)
	    	        				{
	    	        					// For a 9-byte message found at i = 0, i becomes 8 here
	    	        					// and 9 after the increment.
	    	        					i+= message.GetBytesCount() - 1;

	    	        					// Any other message type is skipped once its bytes have
	    	        					// been passed.
	    	        					switch(message.GetMessageType())
	    	        					{
		    	        					case MessageTypes.GAME_LIST:
		    	        						analyzeGameList((GameList)message);
			    	    						break;
		    	        					case MessageTypes.SYSTEM_MODE:
		    	        						analyzeSystemMode();
			    	    						break;
		    	        					case MessageTypes.GAME_MODE:
		    	        						analyzeGameMode();
			    	    						break;
		    	        					case MessageTypes.PLAYER_KEYS_LIST:
		    	        						analyzePlayerKeysList((PlayerKeysList)message);
			    	    						break;
		    	        					case MessageTypes.WINDOWS_LIST:
		    	        						analyzeWindowsList((WindowsList)message);
			    	    						break;
	    	        					}
	    	        				}
	    	        			}
	    	        			Thread.sleep(10);
		    	        	} 
		    	        	catch (IOException e){break;} 
		    	        	catch (InterruptedException e){}
		    	        }
		    	        
		    	        // Reached on end of stream or an IOException, which includes the sockets
		    	        // being closed by disconnect.
		    	        alive = false;
		    	        closeSockets();
		    	        
		    	        // disconnect sets uiHandler to null, so once it has run no shutdown dialog
		    	        // is posted.
		    	        if(uiHandler == null)
		    	        	return;

		    	        uiHandler.post(new Runnable() 
					    {
					    	@Override
							public void run() 
							{
					    		if(!((Activity)NDCProtocol.context).isFinishing())
					    		{
						    		AlertDialog.Builder builder = new AlertDialog.Builder(NDCProtocol.context);
						    		builder.setTitle("Server unavailable");
						    		builder.setMessage("Server shutdown, connection closed.");
						    		builder.setIcon(android.R.drawable.ic_dialog_alert);
						    		builder.setCancelable(true);
						    		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
						    		{
						    			public void onClick(DialogInterface dialog, int id) 
						    			{
						    				((Activity)NDCProtocol.context).finish();
						    			}
						    		});
						    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {	    			
										@Override
										public void onCancel(DialogInterface dialog) {
											((Activity)NDCProtocol.context).finish();										
										}
						    		});
						    		AlertDialog alert = builder.create();
						    		alert.show();
					    		}
					    	}
					    });
		    	        return;
		    		}
		    	}
		    	return;
		    }
		});
		
		connectionThread.start();
	}
		
	public static boolean isConnected()
	{
		return alive;
	}
	
	/**
	 * Clearing context and uiHandler stops later UI posts. Closing the sockets makes a blocked
	 * read end, which stops the read loop.
	 */
	public static void disconnect()
	{
		Pointers.clear();
		uiHandler = null;
		context = null;
		alive = false;
		closeSockets();
	}
	
	/**
	 * UDP is closed first; the TCP socket shuts output, then input, then closes, and the client
	 * field isn't set to null.
	 */
	static void closeSockets() 
    {
        try 
        {
            if (udpClient != null) 
            {
            	udpClient.close();
            	udpClient = null;
            }
            if (client != null) 
            {
            	client.shutdownOutput();
            	client.shutdownInput();
            	client.close();
            }
        } 
        catch (IOException e) {}
    }
	
	/**
	 * Listens on UDPPort until stopDiscovering. The datagram contents are ignored: a sender counts
	 * only if its source port equals UDPPort, and each address is reported once per run. The
	 * listener is called on the background thread, not the UI thread.
	 */
	public static void startDiscovering(OnDiscoveredListener onDiscoveredListener)
	{
		discoverHost = true;
		
		if(udpClient==null)
			try{udpClient = new DatagramSocket(UDPPort);}catch (SocketException e) {discoverHost = false; return;};
		
		Thread recThread = new Thread(new Runnable() 
		{
		    public void run() 
		    {
				List<String> discoveredList = new ArrayList<String>();
				
		    	while(discoverHost)
		    	{
					String ipAddress;
					byte[] msg = new byte[2048];
					DatagramPacket dgram = new DatagramPacket(msg, msg.length);

					try
					{
						// Blocks until a datagram arrives; when stopDiscovering closes the socket
						// this throws, the exception is caught, and the loop sees the cleared
						// flag.
						udpClient.receive(dgram);
						
						ipAddress = dgram.getAddress().getHostAddress();
						
						if(dgram.getPort()==UDPPort && !discoveredList.contains(ipAddress))
						{
							discoveredList.add(ipAddress);
							onDiscoveredListener.Discovered(ipAddress);
						}
					}
					catch(IOException e){}
		    	}
		    }
		});
		    
		recThread.start();
	}
	
	/**
	 * Closing the socket unblocks the pending receive so the discovery thread can exit.
	 */
	public static void stopDiscovering()
	{
		discoverHost = false;
		udpClient.close();
		udpClient = null;
	}
	
	public static boolean isDiscovering()
	{
		return discoverHost;
	}
	
	/**
	 * Called on the connection thread. The names are copied to an array before posting, and the
	 * index the user taps is sent back as the game id through sendLaunchGame.
	 */
	public static void analyzeGameList(GameList gList)
	{
		if(loadingDiag != null && loadingDiag.isShowing())
        {	       
        	final CharSequence[] GamesList = gList.List.toArray(new CharSequence[gList.List.size()]);
        	
        	uiHandler.post(new Runnable() 
		    {
		    	@Override
				public void run() 
				{
		    		loadingDiag.dismiss();
		    		
		    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    		builder.setTitle("Launch game");
		    		builder.setItems(GamesList, new DialogInterface.OnClickListener() 
		    		{
		    		    public void onClick(DialogInterface dialog, int which) 
		    		    {
			    			try 
				            {
		    					sendLaunchGame(which);
				            } 
				            catch (IOException e) {}
		    		    }
		    		});
		    		
		    		AlertDialog alert = builder.create();
		    		alert.show();
		    	}
		    });
        }        
	}
	
	/**
	 * The dialog opens with SelectedIndex preselected. A single-choice list doesn't close on tap,
	 * so each tap sends another SELECT_WINDOW with the tapped index.
	 */
	public static void analyzeWindowsList(WindowsList wList)
	{
		if(loadingDiag != null && loadingDiag.isShowing())
        {	       			
        	final int SelectedIndex = wList.SelectedIndex;
        	
        	final CharSequence[] WindowTitles = wList.List.toArray(new CharSequence[wList.List.size()]);
        	
        	uiHandler.post(new Runnable() 
		    {
				public void run() 
				{					
		    		loadingDiag.dismiss();
		    		
		    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    		builder.setTitle("Go To Window");
		    		builder.setSingleChoiceItems(WindowTitles, SelectedIndex, new DialogInterface.OnClickListener() 
		    		{
		    		    public void onClick(DialogInterface dialog, int which) 
		    		    {
			    			try 
				            {
		    					sendSelectWindow(which);
				            } 
				            catch (IOException e) {}
		    		    }
		    		});
	
		    		AlertDialog alert = builder.create();
		    		alert.show();
		    	}
		    });
        }        
	}
	
	/**
	 * Works like analyzeWindowsList, but each tap sends SELECT_PLAYER with the tapped index.
	 */
	public static void analyzePlayerKeysList(PlayerKeysList pList)
	{
		if(loadingDiag != null && loadingDiag.isShowing())
        {	       			
        	final int SelectedIndex = pList.SelectedIndex;
        	
        	final CharSequence[] PlayersList = pList.List.toArray(new CharSequence[pList.List.size()]);
        	
        	uiHandler.post(new Runnable() 
		    {
		    	@Override
				public void run() 
				{					
		    		loadingDiag.dismiss();
		    		
		    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    		builder.setTitle("Player Keyboard Layout");
		    		builder.setSingleChoiceItems(PlayersList, SelectedIndex, new DialogInterface.OnClickListener() 
		    		{
		    		    @Override
						public void onClick(DialogInterface dialog, int which) 
		    		    {
			    			try 
				            {
		    					sendSelectPlayer(which);
				            } 
				            catch (IOException e) {}
		    		    }
		    		});
	
		    		AlertDialog alert = builder.create();
		    		alert.show();
		    	}
		    });
        }        
	}
	
	/**
	 * Runs on the connection thread and acts only when auto mode is on and the context's class is
	 * exactly SystemActivity; equals rules out subclasses.
	 */
	public static void analyzeGameMode()
	{
		if(Settings.autoMode && context.getClass().equals(SystemActivity.class))
		{
			((SystemActivity)context).launchGameActivity();
		}
	}
	
	/**
	 * Mirror of analyzeGameMode for a context whose class is exactly GameActivity.
	 */
	public static void analyzeSystemMode()
	{
		if(Settings.autoMode && context.getClass().equals(GameActivity.class))
		{
			((GameActivity)context).launchSystemActivity();
		}
	}
	
	/**
	 * Last sent position per pointer index, appended on a down and removed by index on an up; it
	 * is used to drop moves smaller than Settings.pixelPrecision.
	 */
	private static List<Pointer> Pointers = new ArrayList<Pointer>();

    /**
     * Sends one 14-byte UDP message per pointer: type, action, pointer id as an int, then x and y
     * as floats. The action byte is 0 for down and 1 for up; other actions keep their raw value.
     */
    public static void sendTouchEvent(MotionEvent ev) throws IOException
    {
    	for(int i=0;i<=ev.getPointerCount()-1;i++)
    	{
    		ByteArrayOutputStream b = new ByteArrayOutputStream();
    	    DataOutputStream dout = new DataOutputStream(b);
    	    dout.writeByte(MessageTypes.TOUCH_EVENT);
    	    
    	    boolean allow = true;
    	    
    	    // The cast keeps the low 8 bits of the action, which drops the pointer index that
    	    // getAction packs above them.
    	    byte action = (byte)ev.getAction();
    	    // A second finger's down or up is for the pointer at the action index alone; the others
    	    // are sent as moves.
    	    if((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) && i != ev.getActionIndex())
    	    	action = MotionEvent.ACTION_MOVE;
    	    float ptrX = ev.getX(i);
    	    float ptrY = ev.getY(i);
    		switch(action)
    	    {
    			// ACTION_POINTER_1_DOWN has the same value as ACTION_POINTER_DOWN, so a second
    			// finger's down maps to 0 like the first one's.
    			case MotionEvent.ACTION_DOWN:
    			case MotionEvent.ACTION_POINTER_1_DOWN:
    				action = 0x0;
    				Pointers.add(new Pointer(ptrX, ptrY));
    				break;
    			case MotionEvent.ACTION_UP:    			
    			case MotionEvent.ACTION_POINTER_1_UP:
    				action = 0x1;
    				// Removing by index shifts later entries down so they line up with the
    				// pointers that remain.
    				if(i<=Pointers.size()-1)
    					Pointers.remove(i);
    				break;
    			default:
    				// Returns from the whole method, so the remaining pointers of this event are
    				// not sent either.
    				if(i>Pointers.size()-1)
    					return;
    				// With a precision of 5 and a last sent position of (100,100), a move to
    				// (103,98) is dropped and the stored position is kept, so small moves add up
    				// until one passes the threshold.
    				if(Math.abs(Pointers.get(i).lastX-ptrX)<Settings.pixelPrecision && Math.abs(Pointers.get(i).lastY-ptrY)<Settings.pixelPrecision)
    					allow = false;
    				else
    				{
	    				Pointers.get(i).lastX = ptrX;
	    				Pointers.get(i).lastY = ptrY;
    				}
    				break;
    	    }
    		
    		if(allow)
    		{
	    	    dout.writeByte(action);
	    	    dout.writeInt(ev.getPointerId(i));
	            dout.writeFloat(ptrX);
	            dout.writeFloat(ptrY);
	            dout.close();
	            
	            sendBytes(b.toByteArray(), ProtocolType.UDP);
    		}
            
            b.flush();
            dout.flush();
    	}
    }
    
    /**
     * Sends 10 bytes over UDP: type, the action cut to a byte, then x and y as floats.
     */
    public static void sendTrackBallEvent(MotionEvent ev) throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    dout.writeByte(MessageTypes.TRACKBALL_EVENT);

        dout.writeByte(ev.getAction());
        dout.writeFloat(ev.getX());
        dout.writeFloat(ev.getY());
	    dout.close();
	        
	    sendBytes(b.toByteArray(), ProtocolType.UDP);
        
        b.flush();
        dout.flush();
    }
    
    /**
     * Sends over TCP, in order: type, the model's char count as an int, the model bytes,
     * server_code, the app's versionCode, protocol_code, total heap memory, then screen width and
     * height. The context must be an Activity to read the display metrics.
     */
    public static void sendDeviceInfo(Context c) throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    dout.writeByte(MessageTypes.DEVICE_INFO);
	        
	    String model = Build.MODEL;

	    dout.writeInt(model.length());
	    dout.write(model.getBytes());
	    
	    int device_code = 0;
	    
		try
		{
			PackageInfo pInfo;
			pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			// Stays 0 when the package lookup fails.
			device_code = pInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e){}
		
		// The string resource must hold a decimal integer, or Integer.valueOf throws an unchecked
		// exception.
		int server_code = Integer.valueOf(c.getString(R.string.server_code));
		
	    dout.writeInt(server_code);
	    dout.writeInt(device_code);
	    dout.writeInt(protocol_code);
	    
	    long memory = Runtime.getRuntime().totalMemory();
	    
	    // The cast keeps only the low 32 bits of the long.
	    dout.writeInt((int)memory);
	    	    
	    DisplayMetrics metrics = new DisplayMetrics();
	    ((Activity)c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    dout.writeInt(metrics.widthPixels);
	    dout.writeInt(metrics.heightPixels);
	    
	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * Sends 9 bytes over TCP: type, mouse sensitivity as a float and scroll sensitivity as an int.
     */
    public static void sendDeviceSettings() throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    dout.writeByte(MessageTypes.DEVICE_SETTINGS);
	    
	    dout.writeFloat(Settings.mouseSensitivity);
	    dout.writeInt(Settings.scrollSensitivity);
	    
	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * Sends 2 bytes over TCP: type, then one MouseButtons value.
     */
    public static void sendMouseEvent(byte mouseButtonPressed) throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    dout.writeByte(MessageTypes.MOUSE_EVENT);

        dout.writeByte(mouseButtonPressed);
	        
	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * Sends 9 bytes over UDP: type, then x and y as ints.
     */
    public static void sendMouseMoveEvent(int x, int y) throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    dout.writeByte(MessageTypes.MOUSE_MOVE_EVENT);

        dout.writeInt(x);
        dout.writeInt(y);
	        
	    sendBytes(b.toByteArray(), ProtocolType.UDP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * A null data array is sent as length 0 with no payload; 3 data bytes give 1 + 1 + 4 + 3 = 9
     * bytes.
     */
    public static void sendWindowsMessage(byte message, byte[] data) throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    dout.writeByte(MessageTypes.WINDOWS_MESSAGE);
	    
	    dout.writeByte(message);
        dout.writeInt(data != null ? data.length : 0);
        if(data!=null) dout.write(data);
	
	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * Sends 3 bytes over UDP: type, pressed as a 1 or 0 byte, then the button.
     */
    public static void sendJoystickButton(byte button, boolean pressed) throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    dout.writeByte(MessageTypes.JOYSTICK_BUTTON);
	    
	    dout.writeBoolean(pressed);
	    dout.writeByte(button);

	    sendBytes(b.toByteArray(), ProtocolType.UDP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * Press and release go out as two separate datagrams.
     */
    public static void sendJoystickButtonClick(byte button) throws IOException
    {
   		sendJoystickButton(button, true);
   		sendJoystickButton(button, false);
    }
    
    /**
     * Same layout as sendJoystickButton with its own type byte, but sent over TCP.
     */
    public static void sendMediaControl(byte button, boolean pressed) throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    dout.writeByte(MessageTypes.MEDIA_CONTROL);
	    
	    dout.writeBoolean(pressed);
	    dout.writeByte(button);

	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * Must run on the UI thread, since it shows loadingDiag. It sends a one-byte request, and the
     * reply is handled by analyzeGameList only while that dialog is still showing.
     */
    public static void sendGameListRequest() throws IOException
    {
    	loadingDiag = new ProgressDialog(context);
    	loadingDiag.setCancelable(true);
    	loadingDiag.setMessage("Loading games list...");
    	loadingDiag.show();
    	
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    
	    dout.writeByte(MessageTypes.GAME_LIST);

	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * Same pattern as sendGameListRequest; the reply goes to analyzePlayerKeysList.
     */
    public static void sendPlayerKeysListRequest() throws IOException
    {
    	loadingDiag = new ProgressDialog(context);
    	loadingDiag.setCancelable(true);
    	loadingDiag.setMessage("Loading player keys list...");
    	loadingDiag.show();
    	
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    
	    dout.writeByte(MessageTypes.PLAYER_KEYS_LIST);

	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * Same pattern as sendGameListRequest; the reply goes to analyzeWindowsList.
     */
    public static void sendWindowsListRequest() throws IOException
    {
    	loadingDiag = new ProgressDialog(context);
    	loadingDiag.setCancelable(true);
    	loadingDiag.setMessage("Loading windows list...");
    	loadingDiag.show();
    	
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    
	    dout.writeByte(MessageTypes.WINDOWS_LIST);

	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * gameId is the tapped index in the games dialog, sent as a 4-byte int.
     */
    public static void sendLaunchGame(int gameId) throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    
	    dout.writeByte(MessageTypes.LAUNCH_GAME);
	    dout.writeInt(gameId);

	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    public static void sendSelectPlayer(int player) throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    
	    dout.writeByte(MessageTypes.SELECT_PLAYER);
	    dout.writeInt(player);

	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    public static void sendSelectWindow(int windowIndex) throws IOException
    {
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(b);
	    
	    dout.writeByte(MessageTypes.SELECT_WINDOW);
	    dout.writeInt(windowIndex);

	    sendBytes(b.toByteArray(), ProtocolType.TCP);
	        
	    b.flush();
	    dout.flush();
    }
    
    /**
     * TCP messages are queued and written by the send thread in call order. UDP messages are sent
     * at once on the calling thread through the connected udpClient, with errors dropped. Any
     * other type value is ignored.
     */
    public static void sendBytes(byte[] buffer, int protocolType)
    {
    	if(protocolType == ProtocolType.TCP)
    	{
    		msgQueue.add(buffer);
    	}
    	else if(protocolType == ProtocolType.UDP)
    	{
    		try 
	        {
		    	// The packet has no address, so it goes to the address udpClient was connected to
		    	// in connect.
		    	DatagramPacket sendPacket = new DatagramPacket(buffer, buffer.length);
	            if(udpClient != null)
	            	udpClient.send(sendPacket);
	        } 
	        catch (IOException e) {}
    	}
    }
    
    /**
     * Called on the discovery thread once for each new server address.
     */
    public interface OnDiscoveredListener
    {
        public void Discovered(String ip);
    }
}

/*
 * Assembles four bytes at an offset into an int, big-endian by default or reversed first when
 * little-endian is asked.
 */
package norrania.nJoy;

public class BitConverter 
{
	public static int ToInt32(byte[] b, int offset)
	{
		return ToInt32(b, offset, false);
	}
	
	public static int ToInt32(byte[] b, int offset, boolean isLittleEndian)
	{
		int iout =0;  
		
		byte[] bytes = new byte[4];
		
		int i = 0; int i2 = 0;
		
		if (isLittleEndian)
		{
			for (i = offset + 3, i2 = 0; i >= offset; i--, i2++) 
			{
				bytes[i2] = b[i];
			}
		}
		else
		{
			for (i = offset; i < offset + 4; i++)
				bytes[i - offset] = b[i]; 
		}
		
		for(i=0; i<4; i++)     
		{
		int shift = (4 - 1 - i) * 8;
		// Masking stops sign extension; bytes {0,0,1,2} shift by 24, 16, 8, 0 and sum to 258.
		iout += (bytes[i] & 0x000000FF) << shift;             
		}
		
		return iout;  
	}
}

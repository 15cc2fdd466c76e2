package com.jalrorel.phrasebookdemo;

import java.io.IOException;
import java.io.InputStream;

public class BufferedInputStream extends InputStream {

	/**
	 * Stream, buffer and positions are static, so all instances share them. Constructing a new
	 * instance redirects and resets every existing one.
	 */
	private static InputStream stream;	
	
	private static byte[] buffer;	
	private static int bufferPos;
	private static int bufferBytesRead;
	
	public BufferedInputStream(InputStream stream) {
		if(BufferedInputStream.buffer == null)
			BufferedInputStream.buffer = new byte[1024];
		
		BufferedInputStream.stream = stream;		
		bufferPos = 0;
		bufferBytesRead = 0;
	}
	
	public BufferedInputStream(String path) throws IOException {			
		this(Main.getResourceAsStream(path));
	}

	@Override
	public int read() throws IOException {
		if(bufferPos == bufferBytesRead)
		{
			bufferPos = 0;
			bufferBytesRead = stream.read(buffer);
			
		}
		
		// Masking with 0xFF returns bytes as 0..255, which keeps -1 free to mean end of stream.
		return bufferBytesRead != -1 ? buffer[bufferPos++] & 0xFF : -1;
	}
	
	@Override
	public int read(byte[] abData, int iOffset, int iLength) throws IOException {
		// Bytes still in the buffer are served first. The remainder is read straight into the
		// caller's array, and the buffer is emptied. At the end of the stream only the buffered
		// bytes count, and with none -1 is returned.
		int iBytesCountInBuffer = Math.max(bufferBytesRead - bufferPos, 0);
		if(iLength > iBytesCountInBuffer){
			System.arraycopy(buffer, bufferPos, abData, iOffset, iBytesCountInBuffer);
			bufferPos = 0;
			bufferBytesRead = 0;
			int iBytesRead = stream.read(abData, iOffset + iBytesCountInBuffer, iLength - iBytesCountInBuffer);
			iLength = iBytesRead != -1 ? iBytesRead + iBytesCountInBuffer : (iBytesCountInBuffer > 0 ? iBytesCountInBuffer : -1);
		}
		else{
			System.arraycopy(buffer, bufferPos, abData, iOffset, iLength);
			bufferPos += iLength;
		}
		return iLength;
	}
	
	@Override
	public int read(byte[] abData) throws IOException {
		return read(abData, 0, abData.length);
	}
	
	@Override
	public void close() throws IOException {
		stream.close();
	}

}

/*
 * Load-tests a locally running server by opening one TCP connection to port 9081, writing the same
 * text through it many times and then holding the connection open.
 */
package net.sf.meltalor.dispatch.test;

import java.io.PrintWriter;
import java.net.Socket;

public class TestDos
{
	private Socket	socket;

	public void run()
	{
		try
		{
			socket = connect("127.0.0.1", "9081");
			Thread.sleep(1000);
			PrintWriter out = new PrintWriter(socket.getOutputStream());
			int i = 0;
			// Post-increment runs the body for i = 0 through 9999, giving 10000 writes, each
			// flushed at once.
			while (i++ < 10000)
			{
				out.write("ddddddddddddddddddddd");
				out.flush();
			}
			// Keeps the socket open for 100 seconds after the writes; if connect returned null,
			// getOutputStream has already thrown and been caught.
			Thread.sleep(100000);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private Socket connect(String ip, String port)
	{
		try
		{
			return new Socket(ip, Integer.parseInt(port));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	public static void main(String[] args)
	{
		new TestDos().run();
	}
}

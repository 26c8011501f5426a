/*
 * Writes the echo canceller's trace buffers from the Media engine to a raw PCM file in the app's
 * external files directory. Both public methods act only while enabled is true and external
 * storage is mounted writable, and both hold the shared CLock around their engine calls.
 * applyTraceBufferSize sets the engine's trace buffer limit from maxBufferSize, and startTrace
 * drains the recorded frames into the file.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import shared.MobileVoip.MobileApplication;

public class EchoTraceRecorder
{
	private static EchoTraceRecorder instance;
	private boolean enabled = false;
	/**
	 * Passed unchanged to SetEchoCancellerTraceMaxBufferSize; its unit is defined by the Media
	 * engine.
	 */
	private int maxBufferSize = 60;

	public static EchoTraceRecorder getInstance()
	{
		if (instance == null)
		{
			instance = new EchoTraceRecorder();
		}
		return instance;
	}

	public void applyTraceBufferSize()
	{
		if (enabled)
		{
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			{
				CLock.getInstance().myLock();
				Media.getInstance().SetEchoCancellerTraceMaxBufferSize(maxBufferSize);
				CLock.getInstance().myUnlock();
			}
		}
	}

	public void startTrace()
	{
		if (enabled)
		{
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			{
				CLock.getInstance().myLock();
				writeTraceFile();
				CLock.getInstance().myUnlock();
			}
		}
	}

	private void writeTraceFile()
	{
		File path = MobileApplication.instance.getBaseContext().getExternalFilesDir(null);
		File f = new File(path, "echo_spkmic.pcm");

		try
		{
			FileOutputStream stream = new FileOutputStream(f);
			int sampleLen = Media.getInstance().GetEchoCancellerSamplesPerFrame();
			short[] speaker = new short[sampleLen];
			short[] mic = new short[sampleLen];

			// Each sample pair takes four bytes, speaker then microphone, each as 16-bit
			// little-endian. For example, 160 samples per frame give a 640-byte record per frame.
			byte[] data = new byte[sampleLen << 2];

			// The loop ends when the engine reports no more trace frames. Each frame overwrites
			// the two arrays and is written whole.
			while (Media.getInstance().GetEchoCancellerTraceFrame(speaker, mic))
			{
				int pos=0;
				for (int i=0;i<sampleLen; i++)
				{
					data[pos++] = (byte)speaker[i];
					data[pos++] = (byte)((speaker[i]&0xff00)>>8);

					data[pos++] = (byte)mic[i];
					data[pos++] = (byte)((mic[i]&0xff00)>>8);
				}
				stream.write(data);
			}

			stream.close();
		}
		catch (IOException e)
		{
			System.out.println("Error storing EC output:" + e.getMessage());
		}
	}
}

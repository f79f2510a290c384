package com.example.sysplugin;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * 串口 - 用 stty 设置波特率和原始模式，再以读写方式打开设备文件
 */
public class SerialPort {
    private static final String TAG = "SerialPort";

    private final FileInputStream mFileInputStream;
    private final InputStream mInputStream;
    private volatile boolean mClosed;
    private final OutputStream mOutputStream;

    /**
     * @param device   串口设备文件，如 /dev/ttyS3
     * @param baudRate 波特率
     * @param flags    打开标志（SerialPortManager 传 0，此实现不使用）
     * @throws SecurityException 设备文件不可读写
     * @throws IOException       无法设置或打开串口
     */
    public SerialPort(File device, int baudRate, int flags) throws SecurityException, IOException {
        // Checked first, so missing permissions give SecurityException before stty runs.
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("无法读写 " + device.getAbsolutePath());
        }
        // The port is configured before any stream is opened. A stty failure leaves nothing open.
        configure(device, baudRate);
        // A read waits for data in short sleeps, not in a blocking read: close() ends the wait with
        // -1, and an interrupt ends only that read (InterruptedIOException), so the port stays
        // usable for the next receive thread; available() keeps InputStream's answer of 0. Writes
        // go through a channel of their own.
        mFileInputStream = new FileInputStream(device);
        mInputStream = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // & 0xFF maps the byte to 0..255, so a 0xFF byte is not mistaken for end of stream
                // (-1).
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Polls every 10 ms until data arrives or close() sets the flag.
                while (!mClosed && mFileInputStream.available() == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, so the receive thread can see it and stop.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("读取被中断");
                    }
                }
                // Re-checked after the wait, so a close that lands while waiting returns -1 rather
                // than reading a closed stream.
                return mClosed ? -1 : mFileInputStream.read(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // The flag is set before the close, so a reader woken by it returns -1.
                mClosed = true;
                mFileInputStream.close();
            }
        };
        // The write channel has its own descriptor, so it must be closed on its own in close().
        mOutputStream = Channels.newOutputStream(
                FileChannel.open(device.toPath(), StandardOpenOption.WRITE));
        Log.d(TAG, "串口已打开: " + device.getAbsolutePath() + ", 波特率: " + baudRate);
    }

    // stty is in Android's toybox and in Linux distributions alike
    private static void configure(File device, int baudRate) throws IOException {
        Process stty = new ProcessBuilder("stty", "-F", device.getAbsolutePath(),
                String.valueOf(baudRate), "raw", "-echo").redirectErrorStream(true).start();
        // All output is read before waitFor(), so a full pipe cannot stall stty. stderr is merged
        // in, so it lands in the error message.
        String output = new String(stty.getInputStream().readAllBytes()).trim();
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("stty 设置串口失败: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("stty 被中断", e);
        }
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mInputStream.close();
            mOutputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "关闭串口异常: " + e.getMessage());
        }
    }
}

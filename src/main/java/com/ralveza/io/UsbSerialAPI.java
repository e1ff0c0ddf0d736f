package com.ralveza.io;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.ralveza.utils.ByteUtils;
import com.ralveza.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class UsbSerialAPI
{
	private static final String TAG = "UsbSerialAPI";
	
	private Context context;
	private UsbManager usbManager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private final broadcastReceiver usbReceiver;
	private UsbSerialDevice serialPort;
	private boolean serialPortConnected;
	private boolean receiverRegistered;
	
	public UsbSerialAPI(UsbManager manager, Context context, String sAppName)
	{
		this.context  = context;
		this.usbManager = manager;
		usbReceiver = new broadcastReceiver();
		// The receiver is registered before any permission request is made, so the permission
		// result broadcast is not missed.
		setFilter();
		findSerialPortDevice();
	}
	

	/*
	 * USB permission results and detach notifications are received here.
	 */
	private class broadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context receiverContext, Intent intent)
		{
			if (intent.getAction().equals(ACTION_USB_PERMISSION))
			{
				boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
				if (granted) // User accepted our USB connection. Try to open the device as a serial port
				{
					context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
					// Opens the device chosen in findSerialPortDevice; setup runs on
					// ConnectionThread, not in the receiver.
					connection = usbManager.openDevice(device);
					new ConnectionThread().start();
				}
				else // User did not accept our USB connection. Broadcast the refusal
				{
					context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
				}
			}
			else if (intent.getAction().equals(ACTION_USB_DETACHED) && device != null
					&& device.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)))
			{
				// Our usb device was disconnected. Broadcast the disconnection
				context.sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
				// closeUsbSerial also unregisters this receiver, so later permission or detach
				// broadcasts are no longer received.
				if (serialPortConnected)
				{
					closeUsbSerial();
				}
				serialPortConnected = false;
			}
		}
	}

	private void findSerialPortDevice()
	{
		// Request permission for the first connected device matching one of the supported VID/PID pairs
		HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
		if (!usbDevices.isEmpty())
		{
			boolean keep = true;
			for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
			{
				// The device field is left set only for the first supported match; the permission
				// result later opens this same device.
				device = entry.getValue();
				int deviceVID = device.getVendorId();
				int devicePID = device.getProductId();
				LogUtils.i(TAG, "vid: 0x" + ByteUtils.bytesToHexString(ByteUtils.intToBytes2(deviceVID)) + " vid: 0x" + ByteUtils.bytesToHexString(ByteUtils.intToBytes2(devicePID)));
				if (deviceVID == 0x0483 && devicePID == 0x5740 || deviceVID == 0x067B && devicePID == 0x2303)  // Check supported device
				{
					// There is a device connected to our Android device. Try to open it as a Serial Port.
					requestUserPermission();
					keep = false;
				}
				else
				{
					connection = null;
					device = null;
				} 
				// Permission is requested for one device at most.
				if (!keep) {
					break;
				}
			}
			if (keep)
			{
				context.sendBroadcast(new Intent(ACTION_NO_USB)); // None of the listed USB devices is supported
			}
		}
		else
		{
			context.sendBroadcast(new Intent(ACTION_NO_USB)); // There are no USB devices connected
		}
    }

	private void setFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION); 
		filter.addAction(ACTION_USB_DETACHED);
		filter.addAction(ACTION_USB_ATTACHED);
		context.registerReceiver(usbReceiver, filter);
		receiverRegistered = true;
	}
	
	private void requestUserPermission()
	{
		PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		usbManager.requestPermission(device, permissionIntent);
	}
	
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static final int BAUD_RATE = 9600; // BaudRate. Change this value if you need
	
	public static final String ACTION_USB_READY = "com.connectivityservices.USB_READY";
	public static final String ACTION_USB_ATTACHED  = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DETACHED  = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_NO_USB = "com.usbservice.NO_USB";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_DISCONNECTED = "com.usbservice.USB_DISCONNECTED";
    public static final String ACTION_CDC_DRIVER_NOT_WORKING = "com.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
    public static final String ACTION_USB_DEVICE_NOT_WORKING = "com.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";
	
	public static final int MESSAGE_FROM_SERIAL_PORT = 0;
	public static final int CTS_CHANGE = 1;
	public static final int DSR_CHANGE = 2;
	
	public Boolean isOpen(){
		// Reports the connection flag only while a port object exists.
		if(serialPort != null){
			return serialPortConnected;
		}else{
			LogUtils.i(TAG, "UsbSerial is not opened");
			return false;
		}
	}

	/**
	 * Returns 0 whenever a port object exists, and -1 only when none exists.
	 */
	public int setBaudRate(int baudRate){
		int res = 0x00;
		if(serialPort != null){
			serialPort.setBaudRate(baudRate);
		}else{
			LogUtils.i(TAG, "UsbSerial is not opened");
			res = -1;
		}
		
		return res;
	}

	
	/*
	 * A simple thread to open a serial port.
	 * Although it should be a fast operation. moving usb operations away from UI thread is a good thing.
	 */
	private class ConnectionThread extends Thread
	{
		@Override
		public void run()
		{
			LogUtils.i(TAG, "Enter UsbSerial Open");
			serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
			if (serialPort != null)
			{
				// Open Serial Port
				if(serialPort.syncOpen())
				{
					LogUtils.i(TAG, "UsbSerial is opened");
					serialPortConnected = true;
					serialPort.setBaudRate(BAUD_RATE);
					serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
					serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
					serialPort.setParity(UsbSerialInterface.PARITY_NONE);
					serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
					
					// Notify listeners that the connection is ready
					context.sendBroadcast(new Intent(ACTION_USB_READY));
				}
				else
				{
					LogUtils.i(TAG, "UsbSerial is not opened");
					// The driver type is captured before serialPort is cleared, because the
					// broadcast choice depends on it.
					boolean isCdc = serialPort instanceof CDCSerialDevice;
					// Closing and clearing the port releases the device and makes isOpen, read and
					// write report it as not opened.
					serialPort.syncClose();
					serialPort = null;

					if (isCdc)
					{
						context.sendBroadcast(new Intent(ACTION_CDC_DRIVER_NOT_WORKING)); // This is an usb-to-serial converter but not work
					}
					else
					{
						context.sendBroadcast(new Intent(ACTION_USB_DEVICE_NOT_WORKING)); // This is not an usb-to-serial converter
					}
				}
			}
			else // No driver for given device, even generic CDC driver could not be loaded
			{
				LogUtils.i(TAG, "UsbSerial is not supported");
				context.sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
			}
		}
	}


	/**
	 * Does not open the port; it only reconfigures one that ConnectionThread already opened,
	 * always with 8 data bits, 1 stop bit and no parity.
	 */
	public int openUsbSerial(int baudRate, int flowControl){
		int res = 0x00;
		
		LogUtils.d(TAG, "Enter openUsbSerial");
		
		if(serialPort != null){

			if(serialPortConnected)
			{
				LogUtils.d(TAG, "openUsbSerial : isConnected ");
				LogUtils.d(TAG, "baudRate:" + baudRate);
				serialPort.setBaudRate(baudRate);
				serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
				serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
				serialPort.setParity(UsbSerialInterface.PARITY_NONE);
				serialPort.setFlowControl(flowControl);
				LogUtils.d(TAG, "connected : OK");
				LogUtils.d(TAG, "Exit  openUsbSerial");
				return res;
			}
			else{
				// A port object that exists but is not connected is dropped, and -1 is returned
				// either way.
				boolean isCdc = serialPort instanceof CDCSerialDevice;
				serialPort = null;
				
				if (isCdc){
					LogUtils.d(TAG, "connected failed, ACTION_CDC_DRIVER_NOT_WORKING!");
					res = -1;
				}
				else
				{
					LogUtils.d(TAG, "connected failed, ACTION_USB_DEVICE_NOT_WORKING!");
					res = -1;
				}
			}
		}else{
			LogUtils.d(TAG, "No mUsbSerial");
			res = -1;
		}

		
		return res;
	}
	
	public int closeUsbSerial()
	{
		int res = 0x00;
		
		if(serialPort != null)
		{
			serialPort.syncClose();
			serialPort = null;
			serialPortConnected = false;
		}
		// The receiver is registered in the constructor, so it goes even when no port was opened.
		if(receiverRegistered)
		{
			context.unregisterReceiver(usbReceiver);
			receiverRegistered = false;
		}
		
		LogUtils.i(TAG, "UsbSerial is closed");
		
		return res;
	}
	
 	public int writeDataToSerial(byte[] writeBuffer)
	{
		LogUtils.d(TAG, "Enter writeDataToSerial");
		
		int res = 0x00;
		
		// -1 means no port object, -2 means a port that is not connected.
		if(null == serialPort){
			return -1;
		}		
		
		if(!serialPortConnected){
			return -2;
		}
		
		LogUtils.d(TAG, "UsbSerial Write 2("+writeBuffer.length+") : "+ByteUtils.bytesToHexString(writeBuffer));
		// Waits up to 100 ms; only a negative count is turned into -3.
		int len = serialPort.syncWrite(writeBuffer, 100);//write support bulkTransfer
		if(len < 0)
		{
			LogUtils.d(TAG, "setup2: fail to controlTransfer: " + len);
			res = -3;
		}
		
		LogUtils.d(TAG, "Leave writeDataToSerial");
		
		return res;
		
	}
 	
 	/**
 	 * @param readBuffer 
 	 * @param offsetSize
 	 * @param readSize
 	 * @param waitTime:ms 
 	 * @param isCheckChar
 	 * @param checkChar
 	 * @return >=0: 实际读取的数据长度，-2: 读超时或串口未连接，-1/-3: 操作失败
 	 */
 	public int readDataFromSerial(byte[] readBuffer, int offsetSize, int readSize, int waitTime, boolean isCheckChar, byte checkChar)
 	{
		LogUtils.d(TAG, "Enter readDataFromSerial");
		
		if(null == serialPort){
			return -1;
		}		
		
		if(!serialPortConnected){
			return -2;
		}
		
		
		int len = 0, tmplen = 0;
		// Stays true unless the read completes, so a waitTime of zero or less skips the loop and
		// returns -2.
		boolean timeIsOut = true;
		final int SLEEP_TIME = 100; // nanoseconds
		// Sized like readBuffer so a single syncRead never returns more than the caller's buffer
		// can hold.
		byte[] buf = new byte[readBuffer.length];
		long startTime = System.currentTimeMillis();
		// Completion is tested at the top of each pass, before the next read, and once more
		// after the loop for the chunk read as waitTime ran out.
		for(;(System.currentTimeMillis() - startTime) < waitTime;){
			
			LogUtils.d(TAG, "readDataFromSerial len:"+len+" tmplen:"+tmplen);
			
			if(len >= readSize){
				timeIsOut = false;
				break;
			}

			// Stop once the last chunk read ends with the expected character
			if(isCheckChar && tmplen > 0){				
				// Only the last byte of the latest chunk is compared, so a terminator in the
				// middle of a chunk does not end the read.
				if(buf[tmplen-1] == checkChar){
					timeIsOut = false;
					break;
				}
			}

		    try {
		    	// Each read may block up to the full waitTime, so the total call can last nearly
		    	// twice waitTime.
		    	tmplen = serialPort.syncRead(buf, waitTime);//read support bulkTransfer	
		    } catch (Exception exc) {
		        return -1;
		    }
			
			// Clamps the chunk to the room left in readBuffer, dropping the rest: with length 10,
			// len 8 and a 5-byte chunk, only 2 bytes are copied and len becomes 10.
			if(tmplen > readBuffer.length - len){
				tmplen = readBuffer.length - len;
			}
						
			// A negative result from syncRead counts as nothing read, so len never decreases.
			if(tmplen < 0){
				tmplen = 0;
			}
						
			if(tmplen > 0){					
				for (int i = len; i < tmplen + len; i++) {
					readBuffer[i] = buf[i-len];
				}			
			}	
			
			len += tmplen;
			
			
			try{
				Thread.sleep(0, SLEEP_TIME);
			}catch(InterruptedException e){
			}
		}

		if(tmplen > 0 && (len >= readSize || isCheckChar && buf[tmplen-1] == checkChar)){
			timeIsOut = false;
		}

        if (timeIsOut) {
            LogUtils.d(TAG, "read data timeout");
			return -2;            
        }
		
        if (len < 0) {
			LogUtils.d(TAG, "Fail to bulkTransfer(read data)");
			return -3;
            
        } else {
			LogUtils.d(TAG, "read len=" + len + " :" + ByteUtils.bytesToHexString(readBuffer));
        }
		
		LogUtils.d(TAG, "Leave readDataFromSerial");
		
        return len;
	}
 	
 	public void clear(){
 		if(serialPort != null && serialPortConnected){
 			final int cnt = 2048;
    		LogUtils.i(TAG, "USB clear buffer");
    		byte[] buf = new byte[cnt];
    		// Drains up to 2048 pending bytes within about 100 ms; the result is ignored.
    		this.readDataFromSerial(buf, 0, cnt, 100, false, (byte)0x00);
 		}
 				
 	}
		
	
}

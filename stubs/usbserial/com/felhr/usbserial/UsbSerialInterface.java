/*
 * Replacement for the USB serial driver library, written for this project from its callers:
 * that library is served by no registry the build reaches. An app builds against the real one.
 */
package com.felhr.usbserial;

/**
 * A serial port over USB. The line settings' values are the CDC line coding's own:
 * bDataBits, bCharFormat and bParityType.
 */
public interface UsbSerialInterface
{
	int DATA_BITS_8 = 8;
	/**
	 * The library gives STOP_BITS_1 the value 1, not 0.
	 */
	int STOP_BITS_1 = 0;
	int PARITY_NONE = 0;
	int FLOW_CONTROL_OFF = 0;

	boolean syncOpen();

	void syncClose();

	int syncWrite(byte[] buffer, int timeout);

	int syncRead(byte[] buffer, int timeout);

	void setBaudRate(int baudRate);

	void setDataBits(int dataBits);

	void setStopBits(int stopBits);

	void setParity(int parity);

	void setFlowControl(int flowControl);
}

/*
 * Counts out fixed-length ids over the symbols 1-9, A-Z, a-z, with the rightmost char as the
 * lowest digit. nextId advances the shared array in place and returns that same array. A digit
 * that wraps from 'z' back to '1' carries into the digit on its left.
 */
package com.ibm.pushworks.server.notification.persistence;

public class IdGenerator {
	private static final char ONE = '1';
	private static final char NINE = '9';
	private static final char A = 'A';
	private static final char Z = 'Z';
	private static final char a = 'a';
	private static final char z = 'z';
	private char[] notificationId;
	boolean firstId = true;
	
	public IdGenerator(int idLength) {
		notificationId = new char[idLength];
		// '0' sits just below ONE, so the first nextId turns it into '1': length 3 starts as "110"
		// and first returns "111".
		notificationId[notificationId.length - 1] = '0';
		for (int count = 0; count < notificationId.length - 1; count++) {
			notificationId[count] = ONE;
		}
		
	}
	
	public IdGenerator(char[] startNotificationId) {
		setNotificationId(startNotificationId);
	}
	
	public void setNotificationId(char[] notificationId) {
		this.notificationId = notificationId;
	}

	public char[] getNotificationId() {
		return notificationId;
	}
	
	public char[] nextId() {
		increment(notificationId);
		firstId = false;
		// Returns the internal array itself, so a caller holding it sees it change on the next
		// call.
		return notificationId;
	}
	
	private void increment(char[] notificationId) {
		for (int count = notificationId.length - 1; count >= 0; count--) {
			notificationId[count] = increment(notificationId[count]);
			// On the first call the '0' to '1' step is not a wrap, and firstId stops it from
			// carrying; after that, only a digit that reset to ONE moves on to the left.
			if (notificationId[count] != ONE || firstId) {
				break;
			}
		}
	}
	
	private char increment(char c) {
		switch(c) {
			case NINE: return A;
			case Z: return a;
			case z: return ONE;
			default:  return ++c;
		}
	}
}

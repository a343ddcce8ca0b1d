/*
 * Defines the kinds of peer position and their integer codes, with a lookup from a code back to
 * its kind.
 */
package com.ralteto.networkcore;

public class PeerPosition {
	public enum PeerPositionType {
		PeerPositionTypeOnline(0),
		PeerPositionTypeWifi(1),
		PeerPositionTypeUnknown(2);
		
		private final int value;
		
		private PeerPositionType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Scans the constants in order. An unmatched code such as 5 falls back to
		 * PeerPositionTypeUnknown, and so does that constant's own code, 2.
		 */
		public static PeerPositionType getPeerPositionType(int value) {
			PeerPositionType[] valueArray = PeerPositionType.values();
			for (PeerPositionType peerPositionType : valueArray) {
				if (peerPositionType.getValue() == value) {
					return peerPositionType;
				}
			}
			return PeerPositionTypeUnknown;
		}
	}
}

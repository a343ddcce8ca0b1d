package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConnectionJobsTest extends AppTestBase {

	@Test
	public void j02DiscoversPairsAndConnectsToTheStandIn() {
		startConnected();
		assertEquals("Desktop", m_app.getNetworkLayer().getCurrentPeerName());
	}
}

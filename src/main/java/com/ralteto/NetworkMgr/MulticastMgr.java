/*
 * Discovers peers on the current Wi‑Fi network. It periodically broadcasts a protobuf message
 * holding this device's IP and listen port, and accepts TCP connections on which peers send back a
 * reply describing themselves. Enabling multicast for the first time starts a sender thread and a
 * reply-listener thread; both loop until stopThreads flags and joins them. The two threads
 * coordinate through flags and ports guarded by m_multicastLock. Each reply is parsed on its own
 * thread and ends in addMulticastReplier, whose list has a separate lock. Callbacks are held
 * weakly, so the owner must keep them alive.
 */
package com.ralteto.NetworkMgr;

import android.content.Context;

import com.ralteto.NetworkMgr.Protobuf.Broadcast;
import com.ralteto.NetworkMgr.exceptions.MaximumMulticastRepliersException;
import com.ralteto.NetworkMgr.exceptions.NoMulticastAddressException;
import com.ralteto.NetworkMgr.exceptions.NoMulticastListenPortException;
import com.ralteto.NetworkMgr.tools.WifiInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MulticastMgr {

	/**
	 * Once the list holds this many peers, every further reply is refused and reported through
	 * exception().
	 */
	private static final int MAX_MULTICAST_REPLIERS = 500;

	private boolean m_multicastAllowed = false;

	public boolean getMulticastAllowed() {
		m_multicastLock.lock();
		boolean ret = m_multicastAllowed;
		m_multicastLock.unlock();
		return ret;
	}

	public void setMulticastAllowed(boolean multicastAllowed) {
		m_multicastLock.lock();
		m_multicastAllowed = multicastAllowed;
		// Threads are created only on the first switch to true. Switching back to false leaves
		// them running idle, and since the fields are never reset, they are not recreated after
		// stopThreads.
		if (m_multicastSendThread == null && multicastAllowed) {
			createThreads();
		}
		m_multicastLock.unlock();
	}

	private int m_multicastPort;
	private int m_multicastListenPort;
	/**
	 * One-shot request set by sendMulticastPacket: the sender transmits even when multicast is not
	 * allowed, then multicastPacketSent clears it.
	 */
	private boolean m_sendMulticastPacket;
	/**
	 * True from a send until the following interval ends, so the listener keeps accepting replies
	 * during that window even when multicast is disabled.
	 */
	private boolean m_sentMulticastPacket;

	private WeakReference<MulticastCallbacks> m_multicastCallbacks;

	//
	// We use one lock for various multicast data access
	//
	private Lock m_multicastLock;

    private Lock m_multicastRepliersLock;
	
	public void sendMulticastPacket() {
		m_multicastLock.lock();
		m_sendMulticastPacket = true;
		m_multicastLock.unlock();
	}

	public boolean shouldSendMulticastPacket() {
		m_multicastLock.lock();
		boolean ret = m_sendMulticastPacket;
		m_multicastLock.unlock();
		return ret;
	}

	private Context m_context;

	public void multicastPacketSent() {
		m_multicastLock.lock();
		m_sendMulticastPacket = false;
		m_multicastLock.unlock();
	}

	public void sentMulticastPacket(boolean val) {
		m_multicastLock.lock();
		m_sentMulticastPacket = val;
		m_multicastLock.unlock();
	}

	public boolean isMulticastPacketSent() {
		m_multicastLock.lock();
		boolean ret = m_sentMulticastPacket;
		m_multicastLock.unlock();
		return ret;
	}

	/**
	 * The listen port starts equal to the multicast port until setMulticastListenPort changes it.
	 */
	public MulticastMgr(Context context, MulticastCallbacks multicastCallbacks, int multicastPort) {
		m_multicastPort = multicastPort;
		m_multicastListenPort = multicastPort;
		m_sendMulticastPacket = false;
		m_multicastCallbacks = new WeakReference<MulticastCallbacks>(multicastCallbacks);

		m_multicastLock = new ReentrantLock();
        m_multicastRepliersLock = new ReentrantLock();

		m_multicastRepliers = new ArrayList<Peer>();
		
		m_multicastSendThread = null;
		m_multicastWaitReplyThread = null;
		m_context = context;
	}

	private void createThreads() {
		m_multicastSendThread = new ThreadMulticastSend();
		m_multicastSendThread.start();
		m_multicastWaitReplyThread = new ThreadMulticastWaitReply();
		m_multicastWaitReplyThread.start();
	}
	
	/**
	 * Each thread is flagged, then joined. The sender exits only after its current one-second
	 * sleep step; interrupts while joining are swallowed.
	 */
	public void stopThreads() {
		if (m_multicastSendThread != null) {
			m_multicastSendThread.comStop();
			try {
				m_multicastSendThread.join();
			} catch (InterruptedException e) {
			}
		}

		if (m_multicastWaitReplyThread != null) {
			m_multicastWaitReplyThread.comStop();
			try {
				m_multicastWaitReplyThread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public int getMulticastListenPort() {
		m_multicastLock.lock();
		int ret = m_multicastListenPort;
		m_multicastLock.unlock();
		return ret;
	}

	public void setMulticastListenPort(int multicastListenPort) {
		// Out-of-range values are silently ignored: 0 and 65535 are both rejected, so the last
		// usable port cannot be set.
		if (multicastListenPort > 0 && multicastListenPort < 65535) {
			m_multicastLock.lock();
			m_multicastListenPort = multicastListenPort;
			m_multicastLock.unlock();
		}
	}

	public int getMulticastPort() {
		m_multicastLock.lock();
		int ret = m_multicastPort;
		m_multicastLock.unlock();
		return ret;
	}

	public void setMulticastPort(int multicastPort) {
		if (multicastPort > 0 && multicastPort < 65535) {
			m_multicastLock.lock();
			m_multicastPort = multicastPort;
			m_multicastLock.unlock();
		}
	}

    /**
     * Must be balanced with unlockMulticastRepliers. The lock is reentrant, so a thread holding it
     * may still call addMulticastReplier or clearMulticastRepliers.
     */
    public void lockMulticastRepliers() {
        m_multicastRepliersLock.lock();
    }

    public void unlockMulticastRepliers() {
        m_multicastRepliersLock.unlock();
    }
	
	public interface MulticastCallbacks {
		public void exception(Exception e);

		public void newPeer(Peer peer);

		public void didntSentMultiOnCurrentNetwork(boolean b);
	}

	private ArrayList <Peer> m_multicastRepliers;
	
	/**
	 * The lock is released before any callback runs, so callbacks may call back into this manager.
	 * A duplicate matches on address, id and port together; it returns false but newPeer is still
	 * reported. Only a new append returns true.
	 */
	public boolean addMulticastReplier(Peer peer){
		lockMulticastRepliers();
		if (m_multicastRepliers.size() >= MAX_MULTICAST_REPLIERS) {
		    unlockMulticastRepliers();
			MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
			if (multicastCallbacks != null) {
				multicastCallbacks.exception(new MaximumMulticastRepliersException("reached " + MAX_MULTICAST_REPLIERS + " multicast repliers"));
			}
			return false;
		}

		for (Peer candidatePeer : m_multicastRepliers) {
			if(candidatePeer.getAddress().equals(peer.getAddress())  && candidatePeer.getId().equals(peer.getId()) && candidatePeer.getPort().equals(peer.getPort())) {
				unlockMulticastRepliers();
			    MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
				if (multicastCallbacks != null) {
					multicastCallbacks.newPeer(peer);
				}
				return false;
			}
		}
		
		m_multicastRepliers.add(peer);
		unlockMulticastRepliers();
		MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
		if (multicastCallbacks != null) {
			multicastCallbacks.newPeer(peer);
		}
		return true;
	}
	
	public void clearMulticastRepliers(){
		lockMulticastRepliers();
		m_multicastRepliers.clear();
		unlockMulticastRepliers();
	}

	public class ThreadMulticastWaitReply extends Thread {
		int m_listeningTime;
		ServerSocket m_serverSocket;
		boolean m_shouldListen;
		/**
		 * Volatile because comStop is called from another thread.
		 */
		volatile boolean m_stop = false;

		/**
		 * Closing the socket makes a blocked accept throw, so the loop wakes up and sees m_stop.
		 */
		public void comStop() {
			m_stop = true;
			try {
				if (m_serverSocket != null) {
					m_serverSocket.close();
				}
			} catch (IOException e) {
			}
		}
		
		@Override
		public void run() {
			m_serverSocket = null;
			int currentPort = 0;

			while (!m_stop) {
			
				//
				// If multicast is not allowed, sleep.
				// Except: multicast packet have been sent, in that case, we handle
				// the multicast reply before sleeping.
				//
				if (!getMulticastAllowed() && !isMulticastPacketSent()) {
					try {
						sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				
				try {
					// The socket is rebound when the listen port changes, e.g. from 5000 to 6000:
					// the old socket is closed first, then the new port is bound.
					if (m_serverSocket == null || currentPort != getMulticastListenPort()) {
						currentPort = getMulticastListenPort();
						if (m_serverSocket != null) m_serverSocket.close();
						m_serverSocket = new ServerSocket(currentPort);
						m_serverSocket.setSoTimeout(m_listeningTime);
					}
				} catch (IOException e) {
					MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
					if (multicastCallbacks != null) {
						multicastCallbacks.exception(new Exception("problem during multicast listen", e));
					}
					try {
						sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}

				try {
					// Each connection gets its own thread, so a slow peer does not block further
					// accepts.
					Socket s = m_serverSocket.accept();
					new Thread(new ConnectionHandler(s)).start();;
				} catch (SocketTimeoutException e) {
				} catch (Exception e) {
					MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
					if (multicastCallbacks != null) {
						multicastCallbacks.exception(new Exception("multicast accept", e));
					}
					// Any accept failure, including the close done by comStop, forces a rebind on
					// the next pass.
					m_serverSocket = null;
					try {
						sleep(100);
					} catch (InterruptedException e1) {
					}
				}
			}
		}

		private class ConnectionHandler implements Runnable {

			Socket m_socket;

			ConnectionHandler(Socket socket) {
				m_socket = socket;
			}
			
			@Override
			public void run() {
				final com.ralteto.NetworkMgr.Protobuf.Broadcast.MsgBroadcastReply msgMulticastReply;
				try {
					// parseFrom reads the stream to its end, so parsing finishes only when the
					// peer closes its side.
					msgMulticastReply = com.ralteto.NetworkMgr.Protobuf.Broadcast.MsgBroadcastReply.parseFrom(m_socket.getInputStream());
				} catch (Exception e) {
					MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
					if (multicastCallbacks != null) {
						multicastCallbacks.exception(new Exception("multicast reply error", e));
					}
					try {
						m_socket.close();
					} catch (IOException e1) {
					}
					return;
				}
				
				try {
					m_socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Peer peer = new Peer();

				peer.setAddress(msgMulticastReply.getIp());
				peer.setId(msgMulticastReply.getId());
				// The port is stored as a string, so duplicate detection compares port text.
				peer.setPort(Integer.toString(msgMulticastReply.getPort()));
				peer.setName(msgMulticastReply.getName());

				addMulticastReplier(peer);
			}
		}
	}

	public class ThreadMulticastSend extends Thread {

		/**
		 * Seconds between broadcasts: the wait loop sleeps 1000 ms per step.
		 */
		public static final int MULTICAST_INTERVAL = 10;
		private volatile boolean m_close = false;
		private String m_lastAddress;
		private String m_lastSsid;
		
		@Override
		public void run() {
			com.ralteto.NetworkMgr.Protobuf.Broadcast.MsgBroadcast msgMulticast = null;
			MulticastSocket s = null;

			m_lastAddress = null;
			m_lastSsid = null;

			while (!m_close) {
				try {
					
					// The socket is recreated on every pass, so changes to the multicast port take
					// effect on the next send.
					if (s != null) {
						s.close();
						s = null;
					}
					
					//
					// If multicast is not allowed, and nothing should be sent,
					// take a nap.
					//
					if ((!getMulticastAllowed()) && (!shouldSendMulticastPacket())) {
						MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
						if (multicastCallbacks != null) {
							multicastCallbacks.didntSentMultiOnCurrentNetwork(true);
						}
						doSleep(500);
						continue;
					}
					
					// Without a Wi‑Fi IP, SSID or listen port, no packet is sent. The replier list
					// is cleared because known peers belonged to the previous network.
					String ipAddress = WifiInfo.getWifiIp(m_context);
					if (ipAddress == null) {
						MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
						if (multicastCallbacks != null) {
							multicastCallbacks.didntSentMultiOnCurrentNetwork(true);
						}
						clearMulticastRepliers();
						doSleep(500);
						continue;
					}
					
					String ssid = WifiInfo.getWifiSSID(m_context);
					if (ssid == null) {
						MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
						if (multicastCallbacks != null) {
							multicastCallbacks.didntSentMultiOnCurrentNetwork(true);
						}
						clearMulticastRepliers();
						doSleep(500);
						continue;
					}
					
					int port = getMulticastListenPort();
					if (port == 0) {
						MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
						if (multicastCallbacks != null) {
							multicastCallbacks.didntSentMultiOnCurrentNetwork(true);
						}
						clearMulticastRepliers();
                        if (multicastCallbacks != null) {
                            multicastCallbacks.exception(new NoMulticastListenPortException());
                        }
						doSleep(500);
						continue;
					}

					// The message is rebuilt only when the network changes. On the first pass
					// msgMulticast is null, and equalsIgnoreCase(null) is false, so the first pass
					// also counts as a change.
					if (msgMulticast == null || !ssid.equalsIgnoreCase(m_lastSsid) || !ipAddress.equalsIgnoreCase(m_lastAddress)) {
						
						final Broadcast.MsgBroadcast.Builder msgMulticastBuilder = Broadcast.MsgBroadcast.newBuilder();
						msgMulticastBuilder.setIp(ipAddress);
						msgMulticastBuilder.setPort(port);
						msgMulticast = msgMulticastBuilder.build();

						MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
						if (multicastCallbacks != null) {
							multicastCallbacks.didntSentMultiOnCurrentNetwork(true);
						}
					}

					// The socket joins a fixed group on the multicast port, but the packet is
					// addressed to the Wi‑Fi broadcast address on that same port.
					s = new MulticastSocket(getMulticastPort());
					InetAddress multicastGroup = InetAddress.getByName("224.242.224.224");
					s.joinGroup(multicastGroup);

					InetAddress broadcastAddress = WifiInfo.getWifiBroadcastAddress(m_context);
					if (broadcastAddress == null) {
						MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
						if (multicastCallbacks != null) {
							multicastCallbacks.exception(new NoMulticastAddressException());
						}
						// The socket opened above is closed at the top of the next pass.
						continue;
					}

					byte [] buffer = msgMulticast.toByteArray();
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length, broadcastAddress, getMulticastPort());
					
					// This check runs before m_lastSsid and m_lastAddress are updated, so it
					// compares against the previous network; moving from SSID A to B empties the
					// list.
					if (!ssid.equalsIgnoreCase(m_lastSsid) || !ipAddress.equalsIgnoreCase(m_lastAddress)) {
						clearMulticastRepliers();
					}
					m_lastAddress = ipAddress;
					m_lastSsid = ssid;

					s.send(packet);
					// This clears the one-shot send request, while the sent flag keeps the
					// listener active through the interval.
					multicastPacketSent();
					sentMulticastPacket(true);
					
					//
					// Sleep before sending the next packet.
					//
					for (int i = 0; i < MULTICAST_INTERVAL && !m_close; i++) {
						doSleep(1000);
					}

					// After the interval, the listener may go idle again if multicast is not
					// allowed.
					sentMulticastPacket(false);

					MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
					if (multicastCallbacks != null) {
						multicastCallbacks.didntSentMultiOnCurrentNetwork(false);
					}

				} catch (Exception e) {
					MulticastCallbacks multicastCallbacks = m_multicastCallbacks.get();
					if (multicastCallbacks != null) {
						multicastCallbacks.exception(new Exception("problem during multicast", e));
					}
					doSleep(1000);
				}

			}

			if (s != null) {
				s.close();
			}
		}

		public void doSleep(int time) {
			try {
				sleep(time);
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Only sets the flag; run() notices it after the current sleep step and closes the socket
		 * on exit.
		 */
		public void comStop() {
			m_close = true;
		}
	}
	
	private ThreadMulticastSend m_multicastSendThread;
	private ThreadMulticastWaitReply m_multicastWaitReplyThread;
	
	
}

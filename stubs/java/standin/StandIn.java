package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

/**
 * Stands in for the servers the app talks to: starts the stand-in desktop server and the stand-in
 * web services over stubs/catalogue.txt (run from the project root), and reads desktop-side events
 * from the console.
 *
 * Options: --port N (desktop server HTTP port, default 5117), --web-port N (web services, default
 * 80), --name S (the name discovery announces, default "Desktop").
 * Console: copy URI, next, prev, play, close, launch, state, exit.
 */
public class StandIn {
	private DesktopServer m_desktop;
	private WebServices m_web;

	public static StandIn start(int port, int webPort) throws IOException {
		return start(port, webPort, "Desktop");
	}

	public static StandIn start(int port, int webPort, String name) throws IOException {
		Catalogue catalogue = Catalogue.load(Path.of("stubs", "catalogue.txt"));
		StandIn standIn = new StandIn();
		standIn.m_desktop = new DesktopServer(catalogue, port, name);
		standIn.m_web = new WebServices(catalogue, webPort);
		standIn.m_desktop.start();
		try {
			standIn.m_web.start();
		} catch (IOException e) {
			standIn.m_desktop.stop();
			throw e;
		}
		return standIn;
	}

	public DesktopServer desktop() {
		return m_desktop;
	}

	/** Closes every socket and thread, so that a next start can take the same ports. */
	public void stop() {
		m_desktop.stop();
		m_web.stop();
	}

	public static void main(String[] args) throws IOException {
		int port = 5117;
		int webPort = 80;
		String name = "Desktop";
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--web-port"))
				webPort = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--name"))
				name = args[i + 1];
		}
		StandIn standIn = start(port, webPort, name);
		DesktopServer desktop = standIn.desktop();
		System.out.println("stand-in desktop server \"" + name + "\" on 127.0.0.1:" + port + ", web services on port " + webPort);
		System.out.println("commands: copy URI, next, prev, play, close, launch, state, exit");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 2);
			switch (words[0]) {
			case "copy":
				desktop.copyToClipboard(words.length > 1 ? words[1] : "");
				break;
			case "next":
				desktop.nextTrack();
				break;
			case "prev":
				desktop.previousTrack();
				break;
			case "play":
				desktop.playPause();
				break;
			case "close":
				desktop.closePlayer();
				break;
			case "launch":
				desktop.launchPlayer();
				break;
			case "state":
				System.out.println((desktop.isLaunched() ? "" : "player closed, ") + (desktop.isPlaying() ? "playing " : "paused on ")
					+ desktop.currentTrack() + " at " + desktop.position() + " s, volume " + desktop.volume()
					+ (desktop.isShuffle() ? ", shuffle" : "") + (desktop.isRepeat() ? ", repeat" : "")
					+ ", user \"" + desktop.userName() + "\"");
				break;
			case "exit":
				standIn.stop();
				return;
			case "":
				break;
			default:
				System.out.println("unknown command: " + words[0]);
			}
		}
	}
}

/*
 * The link to a second phone running the game, over a javax.microedition.io socket stream. The
 * partner's address is the MIDlet property Partner-URL (default socket://127.0.0.1:15150, this
 * machine; Link-URL is the game's web link, not this). A search first tries to connect to that
 * address and, failing that, listens on the same port for a short, random while, so two copies
 * find each other whichever starts first; the caller repeats searches until one finds a
 * connection. Opening it swaps a 4-byte greeting. After that, flush() exchanges outgoing for the
 * partner's incoming, and link carries the raw per-frame packets. Connecting, opening and the
 * flush exchange run on a thread of their own.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * One instance serves the game; the flags are static so that the game can poll them through the
 * class name. Every background task runs on a new thread started by begin().
 */
final class GameCore implements Runnable {
    /** MIDlet property with the partner's address; listening uses the port given there. */
    private static final String URL_PROPERTY = "Partner-URL";
    private static final String DEFAULT_URL = "socket://127.0.0.1:15150";
    /** Both sides send this when the connection is opened; any other reply fails the open. */
    private static final byte[] GREETING = {(byte) 'N', (byte) 'L', (byte) 'M', (byte) 'Z'};

    private static final int SEARCH = 0;
    private static final int OPEN = 1;
    private static final int CONNECT = 2;
    private static final int EXCHANGE = 3;

    /** The connection found by the last search; null while there is none. */
    static volatile StreamConnection connection;
    /** True while a search runs; the game sets it (with listening) to ask for one. */
    static volatile boolean searching;
    /** Set when a search starts; the game clears it to have update() open what was found. */
    static volatile boolean accepting;
    /** While set, start() keeps searching and opening until the link is up. */
    static volatile boolean active;
    /** True once the link is open and usable; the game clears it during its state exchange. */
    static volatile boolean ready;
    /** True while the link is up and able to exchange. */
    static volatile boolean linked;
    /** True when the exchange started by flush() has completed (and while no exchange runs). */
    static volatile boolean synced;

    /** Request to search, acted on by update(). */
    boolean listening;
    /** Result of opening the connection: 0 pending, 1 open, 2 failed. */
    volatile int status;
    /** Sent by flush(): [0] marker, [1..3] data. */
    final byte[] outgoing = new byte[4];
    /** Filled by the exchange flush() starts: the partner's outgoing. */
    final byte[] incoming = new byte[4];
    /** Raw packets over the open connection; null while the link is down. */
    volatile Link link;

    private final Random random = new Random();
    private StreamConnectionNotifier server;
    private int task;

    /**
     * Acts on the request flags: with listening and searching set and no connection, starts a
     * search; with a connection found and accepting cleared, opens it and sets status.
     */
    void update() {
        if (listening && searching && connection == null) {
            listening = false;
            close();
            begin(SEARCH);
        } else if (connection != null && link == null && !accepting) {
            begin(OPEN);
        }
    }

    /** Sets ready at once when the link is up; else searches and opens until it is, or stop(). */
    void start() {
        if (linked) {
            ready = true;
            return;
        }
        ready = false;
        begin(CONNECT);
    }

    /** Ends any search or wait and closes the link. */
    void stop() {
        active = false;
        searching = false;
        listening = false;
        close();
    }

    /** Closes the link, the connection and any listening socket; linked and ready become false. */
    void close() {
        linked = false;
        ready = false;
        closeServer();
        Link old = link;
        link = null;
        if (old != null) {
            old.close();
        }
        StreamConnection oldConnection = connection;
        connection = null;
        if (oldConnection != null) {
            try {
                oldConnection.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends outgoing and reads the partner's bytes into incoming on the link thread, then sets
     * synced. Without a link it does nothing.
     */
    void flush() {
        if (link != null) {
            begin(EXCHANGE);
        }
    }

    /** Gives up the link after a failed send or receive. */
    void dropLink() {
        close();
    }

    /** Starts a thread for task taskId and returns once that thread has taken it. */
    private synchronized void begin(int taskId) {
        task = taskId;
        new Thread(this).start();
        try {
            wait();
        } catch (InterruptedException e) {
        }
    }

    public void run() {
        int takenTask;
        synchronized (this) {
            takenTask = task;
            notify();
        }
        switch (takenTask) {
            case SEARCH:
                search();
                break;
            case OPEN:
                open();
                break;
            case EXCHANGE:
                exchange();
                break;
            default:
                // CONNECT: search and open until the link is up or stop() clears active.
                while (active && link == null) {
                    if (connection == null) {
                        searching = true;
                        search();
                    } else {
                        open();
                    }
                    if (link == null) {
                        try {
                            Thread.sleep(77L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                break;
        }
    }

    /**
     * Connects to the partner's address or, when that fails, listens for the partner. A found
     * connection is stored before searching is cleared, so a poller never sees neither.
     */
    private void search() {
        accepting = true;
        String address = address();
        StreamConnection found = null;
        try {
            found = (StreamConnection) Connector.open(address, Connector.READ_WRITE, true);
        } catch (Exception e) {
        }
        if (found == null && searching) {
            found = accept("socket://" + address.substring(address.lastIndexOf(':')));
        }
        if (found != null && !searching) {
            // stopped meanwhile
            try {
                found.close();
            } catch (IOException e) {
            }
            found = null;
        }
        if (found != null) {
            connection = found;
        }
        searching = false;
    }

    /** Listens on serverUrl for 1.5 to 3.5 s; returns the accepted connection or null. */
    private StreamConnection accept(String serverUrl) {
        Timer timer = new Timer();
        try {
            StreamConnectionNotifier notifier =
                    (StreamConnectionNotifier) Connector.open(serverUrl);
            synchronized (this) {
                server = notifier;
            }
            timer.schedule(new TimerTask() {
                public void run() {
                    closeServer();
                }
            }, 1500 + random.nextInt(2000));
            return notifier.acceptAndOpen();
        } catch (Exception e) {
            return null;
        } finally {
            timer.cancel();
            closeServer();
        }
    }

    private synchronized void closeServer() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
            }
            server = null;
        }
    }

    /** Swaps the greeting over the found connection; status becomes 1 and the link usable, or 2. */
    private void open() {
        try {
            Link opened = new Link(connection);
            byte[] reply = new byte[GREETING.length];
            opened.send(GREETING);
            opened.receive(reply);
            for (int i = 0; i < reply.length; i++) {
                if (reply[i] != GREETING[i]) {
                    opened.close();
                    throw new IOException("not a partner");
                }
            }
            link = opened;
            synced = true;
            linked = true;
            ready = true;
            status = 1;
        } catch (Exception e) {
            close();
            status = 2;
        }
    }

    private void exchange() {
        try {
            Link current = link;
            current.send(outgoing);
            current.receive(incoming);
            synced = true;
        } catch (Exception e) {
            dropLink();
        }
    }

    /** The Partner-URL property, or this machine when it is missing or not a socket:// address. */
    private static String address() {
        String address = null;
        try {
            address = NET_Lizard.midlet.getAppProperty(URL_PROPERTY);
        } catch (Exception e) {
        }
        if (address == null || !address.trim().startsWith("socket://")) {
            return DEFAULT_URL;
        }
        return address.trim();
    }

    /** The open connection's streams: send writes a whole packet, receive fills one. */
    static final class Link {
        private final DataInputStream in;
        private final DataOutputStream out;

        Link(StreamConnection streamConnection) throws IOException {
            in = streamConnection.openDataInputStream();
            out = streamConnection.openDataOutputStream();
        }

        void send(byte[] packet) throws IOException {
            out.write(packet, 0, packet.length);
            out.flush();
        }

        void receive(byte[] packet) throws IOException {
            in.readFully(packet);
        }

        void close() {
            try {
                in.close();
            } catch (IOException e) {
            }
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }
}

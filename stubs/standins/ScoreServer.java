/*
 * Listens on a fixed loopback port and gives each accepted connection its own thread, which reads
 * one header and padded body at a time, dispatches on the type and answers through send, whose
 * check byte is the XOR of header bytes one to seven. Every connection shares the player map,
 * which is changed under the server's own lock. A client must send AUTHENTICATE before
 * IS_REGISTERED, SET_NICKNAME or any score or rank request, because only that step sets the
 * connection's player. Without it, the resulting NullPointerException is caught and the socket is
 * closed.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the game's score server, which can't be had here. It speaks the JCI protocol as the
 * app's JCI and Message classes do, without encryption: an 8-byte header (check byte, group, body
 * size, type) and a body padded to four bytes. It keeps players, nicknames and best scores in memory
 * and computes every answer from them. It listens on the loopback port that the app's data.bin names.
 */
public class ScoreServer {
    public static final int PORT = 47017;

    static final int GOODBYE = 0x0002, KEEPALIVE = 0x0003;
    static final int OBTAIN_JCI_ID = 0x0400, AUTHENTICATE = 0x0401, SET_NICKNAME = 0x0404, IS_REGISTERED = 0x040a;
    static final int NOTIFY_JCI_ID = 0x0500, NOTIFY_AUTHENTICATED = 0x0502, NOTIFY_NICKNAME = 0x0504;
    static final int GET_SCORE = 0x0600, SET_SCORE = 0x0601, GET_RANK = 0x0603, GET_HIGHSCORES = 0x0605;
    static final int NOTIFY_SCORE = 0x0700, NOTIFY_RANK = 0x0701, NOTIFY_BOARD = 0x0703, NOTIFY_FORM = 0x2004;
    static final int ERR_NICKNAME_INVALID = 0x0007, ERR_NICKNAME_DUPLICATE = 0x0008;

    /** A player, known by its device id; its JCI id is handed out once. */
    public static class Player {
        String jciId;
        public String nickname;
        public long best = -1;
    }

    private final Map<String, Player> mByDevice = new LinkedHashMap<>();
    private final ServerSocket mSocket;
    private int mSessions;

    public ScoreServer() throws IOException {
        mSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = mSocket.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) {
                // stopped
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        mSocket.close();
    }

    /** Adds a registered player with a best score. */
    public synchronized void addPlayer(String device, String nickname, long best) {
        Player player = player(device);
        player.nickname = nickname;
        player.best = best;
    }

    public synchronized Player player(String device) {
        Player player = mByDevice.get(device);
        if (player == null) {
            player = new Player();
            player.jciId = "J" + (mByDevice.size() + 1);
            mByDevice.put(device, player);
        }
        return player;
    }

    private synchronized Player byJciId(String jciId) {
        for (Player player : mByDevice.values()) {
            if (player.jciId.equals(jciId)) {
                return player;
            }
        }
        return null;
    }

    /** Registered players with a score, best first. */
    private synchronized List<Player> board() {
        List<Player> board = new ArrayList<>();
        for (Player player : mByDevice.values()) {
            if (player.nickname != null && player.best >= 0) {
                board.add(player);
            }
        }
        board.sort((a, b) -> Long.compare(b.best, a.best));
        return board;
    }

    private void serve(Socket client) {
        Player player = null;
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[8];
                in.readFully(header);
                int group = header[1] & 0xff;
                int size = ((header[2] & 0xff) << 24) | ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                int type = ((header[6] & 0xff) << 8) | (header[7] & 0xff);
                byte[] body = new byte[(size + 3) & ~3];
                in.readFully(body);
                Body request = new Body(body);
                Body answer = new Body();
                switch (type) {
                case OBTAIN_JCI_ID: {
                    Map<String, String> params = request.getStringMap();
                    answer.putString(player(params.get("subid")).jciId);
                    send(out, 2, NOTIFY_JCI_ID, answer);
                    break;
                }
                case AUTHENTICATE: {
                    request.getString();
                    player = byJciId(request.getString());
                    if (player == null) {
                        return;
                    }
                    synchronized (this) {
                        answer.putInt(++mSessions);
                    }
                    answer.putString(player.nickname == null ? "" : player.nickname);
                    answer.putShort(0);
                    answer.putString(player.jciId);
                    send(out, 2, NOTIFY_AUTHENTICATED, answer);
                    break;
                }
                case IS_REGISTERED:
                    if (player.nickname == null) {
                        send(out, 2, NOTIFY_FORM, answer);
                    } else {
                        answer.putString(player.nickname);
                        send(out, 2, NOTIFY_NICKNAME, answer);
                    }
                    break;
                case SET_NICKNAME: {
                    String nickname = request.getString();
                    boolean taken = false;
                    synchronized (this) {
                        for (Player other : mByDevice.values()) {
                            taken |= other != player && nickname.equals(other.nickname);
                        }
                        if (!taken && !nickname.isEmpty()) {
                            player.nickname = nickname;
                        }
                    }
                    if (nickname.isEmpty() || taken) {
                        answer.putByte(taken ? ERR_NICKNAME_DUPLICATE : ERR_NICKNAME_INVALID);
                        answer.putString(taken ? "The nickname " + nickname + " is already taken" : "Invalid nickname");
                        send(out, 2, SET_NICKNAME | 0x8000, answer);
                    } else {
                        answer.putString(nickname);
                        send(out, 2, NOTIFY_NICKNAME, answer);
                    }
                    break;
                }
                case SET_SCORE:
                case GET_SCORE: {
                    int field = request.getByte();
                    if (type == SET_SCORE) {
                        long score = request.getLong();
                        synchronized (this) {
                            player.best = Math.max(player.best, score);
                        }
                    }
                    answer.putByte(field);
                    answer.putLong(Math.max(player.best, 0));
                    send(out, 1, NOTIFY_SCORE, answer);
                    break;
                }
                case GET_RANK: {
                    List<Player> board = board();
                    answer.putByte(request.getByte());
                    answer.putInt(board.indexOf(player) + 1);
                    answer.putInt(board.size());
                    answer.putLong(Math.max(player.best, 0));
                    send(out, 1, NOTIFY_RANK, answer);
                    break;
                }
                case GET_HIGHSCORES: {
                    answer.putByte(request.getByte());
                    List<Player> board = board();
                    int count = Math.min(request.getShort(), board.size());
                    answer.putShort(count);
                    for (Player ranked : board.subList(0, count)) {
                        answer.putString(ranked.nickname);
                        answer.putLong(ranked.best);
                    }
                    send(out, 1, NOTIFY_BOARD, answer);
                    break;
                }
                case GOODBYE:
                    answer.putByte(0);
                    send(out, group, GOODBYE, answer);
                    return;
                default:
                    // KEEPALIVE and what the game does not use are not answered
                }
            }
        } catch (IOException | RuntimeException gone) {
            // the client has gone
        }
    }

    private static void send(OutputStream out, int group, int type, Body body) throws IOException {
        byte[] data = body.bytes();
        byte[] message = new byte[8 + ((data.length + 3) & ~3)];
        message[1] = (byte) group;
        message[2] = (byte) (data.length >> 24);
        message[3] = (byte) (data.length >> 16);
        message[4] = (byte) (data.length >> 8);
        message[5] = (byte) data.length;
        message[6] = (byte) (type >> 8);
        message[7] = (byte) type;
        for (int i = 1; i < 8; i++) {
            message[0] ^= message[i];
        }
        System.arraycopy(data, 0, message, 8, data.length);
        synchronized (out) {
            out.write(message);
            out.flush();
        }
    }

    /** A message body: big-endian values, strings as a 16-bit length and UTF-8. */
    static class Body {
        private final DataInputStream mIn;
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
        private final DataOutputStream mOut = new DataOutputStream(mBytes);

        Body() {
            mIn = null;
        }

        Body(byte[] data) {
            mIn = new DataInputStream(new java.io.ByteArrayInputStream(data));
        }

        int getByte() throws IOException {
            return mIn.readUnsignedByte();
        }

        int getShort() throws IOException {
            return mIn.readUnsignedShort();
        }

        long getLong() throws IOException {
            return mIn.readLong();
        }

        String getString() throws IOException {
            byte[] data = new byte[mIn.readUnsignedShort()];
            mIn.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        }

        Map<String, String> getStringMap() throws IOException {
            Map<String, String> map = new LinkedHashMap<>();
            for (int count = getByte(); count > 0; count--) {
                map.put(getString(), getString());
            }
            return map;
        }

        void putByte(int value) throws IOException {
            mOut.writeByte(value);
        }

        void putShort(int value) throws IOException {
            mOut.writeShort(value);
        }

        void putInt(int value) throws IOException {
            mOut.writeInt(value);
        }

        void putLong(long value) throws IOException {
            mOut.writeLong(value);
        }

        void putString(String value) throws IOException {
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            mOut.writeShort(data.length);
            mOut.write(data);
        }

        byte[] bytes() {
            return mBytes.toByteArray();
        }
    }
}

package com.cyrevo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Phone verification endpoints: the operator's IMSI check (/query), the SMS code sender (/MsgSend) and the
 * code check (/MsgCheck). Answers are plain numbers, as IMSICheckActivity and AuthCodeActivity parse them.
 * Tests register the SIMs the operator knows with addSim and read a sent code back with getCode.
 */
public class PhoneStub {
    /** Answer of /query for an IMSI the operator does not know: the app falls back to the SMS code. */
    private static final int QUERY_UNKNOWN_IMSI = 3;

    private static final Map<StubServer, PhoneStub> sStubs = new HashMap<>();

    private final Map<String, String> mSims = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, Integer> mSendCounts = new HashMap<>();
    private final Random mRandom = new Random();

    public static void register(StubServer stub) {
        final PhoneStub phone = new PhoneStub();
        sStubs.put(stub, phone);
        stub.handle("/query", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = StubServer.params(exchange);
                StubServer.send(exchange, 200, Integer.toString(
                        phone.query(p.get("phone"), p.get("imsi"), p.get("imei"), p.get("token"))));
            }
        });
        stub.handle("/MsgSend", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.send(exchange, 200, Integer.toString(phone.send(StubServer.params(exchange).get("Phone"))));
            }
        });
        stub.handle("/MsgCheck", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = StubServer.params(exchange);
                StubServer.send(exchange, 200, Integer.toString(phone.check(p.get("Phone"), p.get("Code"))));
            }
        });
    }

    /** The phone endpoints registered on this server. */
    public static PhoneStub of(StubServer stub) {
        return sStubs.get(stub);
    }

    /** The operator knows the SIM with this IMSI under this number (11 digits, as the user types it). */
    public synchronized void addSim(String imsi, String phone) {
        mSims.put(imsi, phone);
    }

    /** The code last sent by SMS to this number, null if none is pending. */
    public synchronized String getCode(String phone) {
        return mCodes.get(phone);
    }

    /** phone is "86" + the mainland number; token is md5 applied three times to phone + imsi + imei. */
    synchronized int query(String phone, String imsi, String imei, String token) {
        if (phone == null || !phone.matches("\\d{5,15}"))
            return 201;
        if (!phone.matches("861\\d{10}"))
            return 203;
        String expected = phone + imsi + imei;
        for (int i = 0; i < 3; i++)
            expected = md5(expected);
        if (!expected.equals(token))
            return 204;
        if (!mSims.containsKey(imsi))
            return QUERY_UNKNOWN_IMSI;
        String number = phone.substring(2);
        if (number.equals(mSims.get(imsi)))
            return 0;
        // a number of another known SIM, or one the operator has never given out
        return mSims.containsValue(number) ? 1 : 41;
    }

    /** 2: a new code is sent; 5: this number already got three; 201: not a mainland mobile number. */
    synchronized int send(String phone) {
        if (phone == null || !phone.matches("1\\d{10}"))
            return 201;
        Integer count = mSendCounts.get(phone);
        count = count == null ? 1 : count + 1;
        mSendCounts.put(phone, count);
        if (count > 3)
            return 5;
        mCodes.put(phone, String.format("%06d", mRandom.nextInt(1000000)));
        return 2;
    }

    /** 0: the code sent to this number (it is used up); 1: wrong code or none sent. */
    synchronized int check(String phone, String code) {
        if (code == null || !code.equals(mCodes.get(phone)))
            return 1;
        mCodes.remove(phone);
        return 0;
    }

    /** Lower-case hex MD5, 32 digits. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

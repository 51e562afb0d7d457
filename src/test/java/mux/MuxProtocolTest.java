package mux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging2.LogcatLoggerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.callback2.Callback;
import app.uart.callback.ResponseCallback;
import stubs.devices.BasicIoBoard;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MuxProtocolTest {

    @Test
    public void framesArriveWholeAcrossReadsAndThoseWithBadCrcOrForeignAddressAreDropped() {
        RecordingTransport link = new RecordingTransport();
        MuxProtocol mux = new MuxProtocol(link.communicator, 244, new LogcatLoggerFactory());
        List<String> received = new ArrayList<>();
        mux.setMessageHandler(new ResponseCallback() {
            @Override
            public void onResponse(byte[] response) {
                received.add(new String(response));
            }

            @Override
            public void onError(Throwable t) {
            }
        });
        link.assignId(5);

        byte[] badCrc = RecordingTransport.boardFrame(0, 5, "!1%OK\r");
        badCrc[badCrc.length - 2] ^= 0x01;
        link.receive(badCrc);
        link.receive(RecordingTransport.boardFrame(0, 3, "!2%OK\r"));
        link.receive(RecordingTransport.boardFrame(0, 5, "!3%OK\r"));
        // split across two reads, with a value byte of 4 in the first read's payload
        byte[] split = RecordingTransport.boardFrame(0, 5, "!4%\u0004OK\r");
        link.receive(Arrays.copyOf(split, 9));
        link.receive(Arrays.copyOfRange(split, 9, split.length));

        assertEquals(List.of("!3%OK\r", "!4%\u0004OK\r"), received);
        assertEquals(8, mux.parseFrame(badCrc).getErrorCode());
        assertEquals(6, mux.parseFrame(RecordingTransport.boardFrame(0, 3, "!2%OK\r")).getErrorCode());
    }

    @Test
    public void aLongMessageGoesOutInFramesWithTheirLengthAndHeaderCrc() {
        RecordingTransport link = new RecordingTransport();
        MuxProtocol mux = new MuxProtocol(link.communicator, 244, new LogcatLoggerFactory());
        byte[] message = new byte[100];
        Arrays.fill(message, (byte) 'A');
        mux.sendChunked(message, (byte) 2, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean sent) {
            }

            @Override
            public void onError(Throwable t) {
            }
        });

        ByteArrayOutputStream payloads = new ByteArrayOutputStream();
        for (byte[] frame : link.sent) {
            assertEquals(frame.length - 6, frame[2] & 0x3F);
            assertEquals(BasicIoBoard.crc8(Arrays.copyOf(frame, 3)), frame[3]);
            payloads.write(frame, 4, frame.length - 6);
        }
        assertArrayEquals(message, payloads.toByteArray());
    }
}

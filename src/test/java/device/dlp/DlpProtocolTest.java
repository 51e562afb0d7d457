package device.dlp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging2.LogcatLoggerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.callback2.Callback;
import app.device4.BusType;
import app.protocol.LinFrame;
import app.uart.callback.IndexedDataCallback;
import mux.MuxProtocol;
import mux.RecordingTransport;
import stubs.devices.BasicIoBoard;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlpProtocolTest {
    private final RecordingTransport link = new RecordingTransport();
    private final List<String> replies = new ArrayList<>();
    private DlpProtocol dlp;

    private final Callback<Boolean> sent = new Callback<Boolean>() {
        @Override
        public void onSuccess(Boolean reply) {
        }

        @Override
        public void onError(Throwable error) {
        }
    };

    @Before
    public void setUp() {
        LogcatLoggerFactory loggers = new LogcatLoggerFactory();
        dlp = new DlpProtocol(new MuxProtocol(link.communicator, 244, loggers), loggers);
        dlp.setHandler(new IndexedDataCallback() {
            @Override
            public void onData(int index, byte[] data, int status) {
                replies.add(index + " data " + new String(data) + " " + status);
            }

            @Override
            public void onFailure(int index, Throwable t) {
                replies.add(index + " " + t.getClass().getSimpleName() + " " + t.getMessage());
            }
        });
        link.assignId(5);
    }

    @Test
    public void linWriteIsFramedAsIdLengthCommandAndBase64Payload() {
        dlp.transmit(new LinFrame(BusType.LIN_2, (byte) 0x10, new byte[]{1, 2, 3}), 7, sent);

        byte[] frame = link.sent.get(0);
        // module LIN_2 and sender id 5 spread over the header, then the CRC of those three bytes
        assertArrayEquals(new byte[]{1, 3, 0x40 | 17, BasicIoBoard.crc8(new byte[]{1, 3, 0x40 | 17})}, Arrays.copyOf(frame, 4));
        // frame id, length, data, delay
        assertEquals("#7%10$A:EAMBAgMA\r", new String(Arrays.copyOfRange(frame, 4, frame.length - 2)));
    }

    @Test
    public void okTimeoutErrorAndDataRepliesAreParsed() {
        dlp.transmit(new LinFrame(BusType.LIN_1, (byte) 0x21), 7, sent);

        link.receive(RecordingTransport.boardFrame(0, 5, "!7%OK\r"));
        link.receive(RecordingTransport.boardFrame(0, 5, "!7%TO\r"));
        link.receive(RecordingTransport.boardFrame(0, 5, "!12%E34\r"));
        link.receive(RecordingTransport.boardFrame(0, 5, "#7%6$" + (char) Command.READ_LIN.getResponseCode() + ":AQID\r"));

        assertEquals(List.of(
                "7 data !7%OK\r 1337",
                "7 DlpTimeoutException DLP message contains Timeout exception!",
                "12 DlpDeviceException Extracted DLP message contains device error. Code: 34",
                "7 data \u0001\u0002\u0003 1337"), replies);
    }

    @Test
    public void aFrameWithoutALengthFieldIsRefusedAndTheNextFrameOfItsChunkStillArrives() {
        dlp.transmit(new LinFrame(BusType.LIN_1, (byte) 0x21), 7, sent);

        link.receive(RecordingTransport.boardFrame(0, 5,
                "#7$%\r#7%6$" + (char) Command.READ_LIN.getResponseCode() + ":AQID\r"));

        assertEquals("7 data \u0001\u0002\u0003 1337", replies.get(replies.size() - 1));
    }
}

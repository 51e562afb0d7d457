/*
 * Checks that the MUX layer hands on only frames whose payload CRC holds and whose header carries
 * the sender id the link assigned. The handler keeps the text of each frame it is given.
 * parseFrame is called directly to show that the two kinds of rejected frame fail with different
 * error codes.
 */
package mux;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import logging2.LogcatLoggerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.uart.callback.ResponseCallback;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MuxProtocolTest {

    @Test
    public void framesWithBadCrcOrForeignAddressAreDropped() {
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
        // assignId feeds 5 into the handler MuxProtocol registered on the link, so only frames
        // addressed to 5 count as the phone's.
        link.assignId(5);

        byte[] badCrc = RecordingTransport.boardFrame(0, 5, "!1%OK\r");
        // Flipping the lowest bit of the second-to-last byte breaks the payload CRC, while SOH,
        // the header and the trailing 4 stay intact.
        badCrc[badCrc.length - 2] ^= 0x01;
        link.receive(badCrc);
        // This frame is well formed but addressed to 3 rather than the assigned 5.
        link.receive(RecordingTransport.boardFrame(0, 3, "!2%OK\r"));
        link.receive(RecordingTransport.boardFrame(0, 5, "!3%OK\r"));

        assertEquals(List.of("!3%OK\r"), received);
        assertEquals(8, mux.parseFrame(badCrc).getErrorCode());
        assertEquals(6, mux.parseFrame(RecordingTransport.boardFrame(0, 3, "!2%OK\r")).getErrorCode());
    }
}

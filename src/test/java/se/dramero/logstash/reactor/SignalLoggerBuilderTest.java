/*
 * Checks that a logger built with no extra settings logs an error signal at ERROR level, with the
 * exception's message under the "error" key.
 */
package se.dramero.logstash.reactor;

import static org.mockito.Mockito.*;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.junit.Test;
import reactor.core.publisher.Signal;
import se.dramero.taggedmessage.Tags;

public class SignalLoggerBuilderTest {

    @Test
    public void logsErrorMessage() {
        Logger logger = mock(Logger.class);
        SignalLoggerBuilder.forLogger(logger).build().accept(Signal.error(new Exception("boom")));
        // The expected message is a new instance, so the match relies on MapMessage equality of
        // entries.
        verify(logger).log(Level.ERROR, Tags.empty().with("error", "boom"));
    }
}

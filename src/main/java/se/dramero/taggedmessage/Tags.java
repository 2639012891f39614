/*
 * Log4j map message of named values that callers build entry by entry, starting from empty().
 */
package se.dramero.taggedmessage;

import org.apache.logging.log4j.message.MapMessage;

public class Tags extends MapMessage<Tags, Object> {

    public static Tags empty() {
        return new Tags();
    }
}

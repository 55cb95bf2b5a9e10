/*
 * Immutable holder that pairs an event with exactly one MessageType and no other data.
 */
package com.soltera.marshmallow.event;

import com.soltera.marshmallow.constent.MessageType;

public class MessageInfo {
    public final MessageType messageType;

    public MessageInfo(MessageType messageType) {
        this.messageType = messageType;
    }
}

package com.evmelin.android.edu.push;

import java.util.HashMap;

/** How the push service keeps the messages it receives. */
public interface IMessage {
    /**
     * msgId is the key for existMessage, cleanMessage and isDummyMessage alike.
     */
    boolean existMessage(String msgId);

    void cleanMessage(String msgId);

    void saveMessage(HashMap<String, String> data);

    boolean isSilentMessage(HashMap<String, String> data);

    boolean isDummyMessage(String msgId);
}

/*
 * Carries a refusal as an int code plus text and converts it to and from bytes. serialize writes
 * the type byte, the code and the text. deserializeFrom expects ProtocolMessage.deserialize to
 * have already consumed the type byte, so it reads only the code and the text.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ERROR - The host refuses a handshake with a code and a message.
 */
public class ErrorMessage extends ProtocolMessage {
    private final int errorCode;
    private final String errorMessage;

    public ErrorMessage(int errorCode, String errorMessage) {
        super(ProtocolMessage.MessageType.ERROR);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() { return errorMessage; }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(type.getId());
        dos.writeInt(errorCode);
        // writeUTF cannot take null, so a null message is sent as an empty string and the receiver
        // reads back "", not null.
        dos.writeUTF(errorMessage != null ? errorMessage : "");
        return baos.toByteArray();
    }

    public static ErrorMessage deserializeFrom(DataInputStream dis) throws IOException {
        int code = dis.readInt();
        String message = dis.readUTF();
        return new ErrorMessage(code, message);
    }
}

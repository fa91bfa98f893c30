/*
 * A Smack extension element that carries one secret key string inside an mpSecretKey element in
 * the urn:xmpp:secretKey namespace. MpExtensionProvider builds it from incoming stanzas by reading
 * the element's text.
 */
package com.garnedor.mp.sdk.videocalllib.client;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class MpExtension implements ExtensionElement {

    public static final String NAME = "mpSecretKey";

    public static final String NAME_SPACE = "urn:xmpp:secretKey";

    private String secretKey = "";

    public MpExtension() {
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public String getElementName() {
        return NAME;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    @Override
    public String toXML() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<mpSecretKey xmlns=\"urn:xmpp:secretKey\">");
        // The key is XML-escaped so characters such as < or & cannot break the element; it
        // defaults to "" when never set.
        stringBuilder.append(StringUtils.escapeForXML(secretKey));
        stringBuilder.append("</mpSecretKey>");

        return stringBuilder.toString();
    }

}

package com.garnedor.mp.sdk.videocalllib.client;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Registered with Smack in VideoCallClient.registerVideoBroadCastReceiver under MpExtension's name
 * and namespace.
 */
public class MpExtensionProvider extends ExtensionElementProvider<MpExtension> {

    public MpExtensionProvider() {
        super();
    }

    @Override
    public MpExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
        MpExtension extension = new MpExtension();
        // the secret key is the text directly following the start tag
        extension.setSecretKey(parser.nextText());
        return extension;
    }

}

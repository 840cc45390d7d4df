// Stands in for the Box Android library's BoxAndroidClient (not served): the served boxjavalibv2
// BoxClient does the work; this one maps "folder"/"file" to BoxAndroidFolder/BoxAndroidFile and,
// when the system property unifile.boxApi (e.g. http://127.0.0.1:8097) is set, sends the API,
// download and OAuth calls to that address (see com.galdetro.stubs.box.BoxApiServer).
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConfig;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.interfaces.IBoxJSONParser;
import com.box.boxjavalibv2.interfaces.IBoxResourceHub;
import com.box.boxjavalibv2.interfaces.IBoxType;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;
import com.box.restclientv2.interfaces.IBoxConfig;

import java.net.URI;

public class BoxAndroidClient extends BoxClient {
    public static final String API_SETTING = "unifile.boxApi";

    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub, IBoxJSONParser parser) {
        super(clientId, clientSecret, hub, parser);
    }

    @Override
    protected IBoxResourceHub createResourceHub() {
        return new BoxResourceHub() {
            @Override
            protected Class getObjectClassGivenConcreteIBoxType(IBoxType type) {
                if (type == BoxResourceType.FOLDER) {
                    return BoxAndroidFolder.class;
                }
                if (type == BoxResourceType.FILE) {
                    return BoxAndroidFile.class;
                }
                return super.getObjectClassGivenConcreteIBoxType(type);
            }
        };
    }

    @Override
    public IBoxConfig getConfig() {
        String api = System.getProperty(API_SETTING);
        if (api == null) {
            return super.getConfig();
        }
        URI uri = URI.create(api);
        BoxConfig config = new BoxConfig() {
        };
        config.setApiUrlScheme(uri.getScheme());
        config.setApiUrlAuthority(uri.getRawAuthority());
        config.setDownloadUrlScheme(uri.getScheme());
        config.setDownloadUrlAuthority(uri.getRawAuthority());
        config.setAuthUrlScheme(uri.getScheme());
        config.setOAuthUrlAuthority(uri.getRawAuthority());
        return config;
    }
}

/*
 * Plain data holder for one SharePoint list. Every property is a String with a getter and setter
 * that store or return it unchanged, with no parsing or checks, so values such as Hidden and
 * BaseType stay as text.
 */
package com.galdetro.mobileit.unifile.sharepointprovider.helpers;

public class SharePointList {
        private String ID;
        /**
         * A flag kept as text, so callers compare strings rather than booleans.
         */
        private String Hidden;
        private String RootFolder;
        private String WebFullUrl;
        private String DefaultViewUrl;
        private String BaseType;
        public String getID() {
            return ID;
        }
        public void setID(String ID) {
            this.ID = ID;
        }
        public String getHidden() {
            return Hidden;
        }
        public void setHidden(String hidden) {
            Hidden = hidden;
        }
        public String getRootFolder() { return RootFolder; }
        public void setRootFolder(String RootFolder) {
            this.RootFolder = RootFolder;
        }
        public String getWebFullUrl() {
            return WebFullUrl;
        }
        public void setWebFullUrl(String webFullUrl) {
            WebFullUrl = webFullUrl;
        }
        public String getDefaultViewUrl() {
            return DefaultViewUrl;
        }
        public void setDefaultViewUrl(String defaultViewUrl) {
            DefaultViewUrl = defaultViewUrl;
        }
        public String getBaseType() {
            return BaseType;
        }
        public void setBaseType(String baseType) {
            BaseType = baseType;
        }
    }

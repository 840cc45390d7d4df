/*
 * Plain data holder for a container's display details: a GUID, a friendly name, a logo, portrait
 * and landscape backgrounds, a color, an icon and customization values. Each field has a getter
 * and a setter that perform no checks or conversions, so any field can be null until it is set.
 */
package com.galdetro.mobileit.app.licensing.models;

import java.util.UUID;

public class ContainerDetails {
    /**
     * No GUID is generated by default, so this stays null until setContainerGuid is called.
     */
    private UUID ContainerGuid;
    private String FriendlyName;
    private String Logo;
    private String BackgroundImage_Port;
    private String BackgroundImage_Land;
    private String Color;
    private String CustomizationString;
    private String ContainerIcon;
    /**
     * Typed as Object, so callers must cast what they read back. Nothing here links it to
     * CustomizationString.
     */
    private Object CustomizationObject;

    public UUID getContainerGuid() {
        return ContainerGuid;
    }

    public void setContainerGuid(UUID containerGuid) {
        ContainerGuid = containerGuid;
    }

    public String getFriendlyName() {
        return FriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        FriendlyName = friendlyName;
    }

    public String getLogo() {
        return Logo;
    }

    public void setLogo(String logo) {
        Logo = logo;
    }

    public String getBackgroundImage_Land() {
        return BackgroundImage_Land;
    }

    public void setBackgroundImage_Land(String backgroundImage_Land) {
        BackgroundImage_Land = backgroundImage_Land;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        Color = color;
    }

    public String getCustomizationString() {
        return CustomizationString;
    }

    public void setCustomizationString(String customizationString) {
        CustomizationString = customizationString;
    }

    public String getContainerIcon() {
        return ContainerIcon;
    }

    public void setContainerIcon(String containerIcon) {
        ContainerIcon = containerIcon;
    }

    public Object getCustomizationObject() {
        return CustomizationObject;
    }

    public void setCustomizationObject(Object customizationObject) {
        CustomizationObject = customizationObject;
    }

    public String getBackgroundImage_Port() {
        return BackgroundImage_Port;
    }

    public void setBackgroundImage_Port(String backgroundImage_Port) {
        BackgroundImage_Port = backgroundImage_Port;
    }
}

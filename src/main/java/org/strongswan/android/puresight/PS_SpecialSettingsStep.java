package org.strongswan.android.puresight;

/**
 * One row of the special settings list: a step's text with its link, or a task's title (empty
 * link, header flag true).
 */
public class PS_SpecialSettingsStep {
    private final String text;
    private final String link;
    private final boolean header;

    public PS_SpecialSettingsStep(String text, String link, boolean isHeader) {
        this.text = text;
        this.link = link;
        this.header = isHeader;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    public boolean isHeader() {
        return header;
    }
}

package com.garvovia.shared.utilities;

/**
 * E-mail like user address, given as <code>Display Name &lt;user@domain&gt;</code>
 * or as <code>user@domain</code>.
 */
public class Email {
    /**
     * the address part, user@domain.
     */
    private String m_emailAddress;

    /**
     * the display name, null when none is given.
     */
    private String m_displayName;

    /**
     * the domain part of the address.
     */
    private String m_domain;

    /**
     * parses the given address. Without both angle brackets the whole text
     * is the address; otherwise the address stands between the brackets and
     * the display name before them, without quotes.
     *
     * @param text address to parse.
     */
    public Email(String text) {
        if (text == null) {
            return;
        }
        int i1 = text.indexOf("<");
        int i2 = text.indexOf(">");
        if (i1 == -1 || i2 < i1) {
            m_emailAddress = text.trim();
        } else {
            m_emailAddress = text.substring(i1 + 1, i2).trim();
            m_displayName = text.substring(0, i1).replaceAll("['\"]", "").trim();
            if (m_displayName.isEmpty()) {
                m_displayName = null;
            }
        }
        int at = m_emailAddress.indexOf("@");
        if (at > 0 && at == m_emailAddress.lastIndexOf("@") && at < m_emailAddress.length() - 1
                && !m_emailAddress.matches(".*[\\s<>\"].*")) {
            m_domain = m_emailAddress.substring(at + 1);
        }
    }

    /**
     * tells whether the text held one user, one "@" and one domain.
     *
     * @return true for a valid address.
     */
    public boolean isValid() {
        return m_domain != null;
    }

    /**
     * @return the display name, or null when none was given.
     */
    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * @return the domain part of the address.
     */
    public String getDomain() {
        return m_domain;
    }

    /**
     * @return the address, user@domain.
     */
    public String getEmailAddress() {
        return m_emailAddress;
    }
}

/*
 * A named document URL, listed in ContractStatement.extraDocs.
 */
package com.elbetec.praxis_app.account.model;

public class DocumentLink {
    public String name;
    public String url;
}

package com.elbetec.praxis_app.account.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A participant statement: a contract a patient takes part in, and whether it is signed. */
public class ContractStatement {
    /**
     * id is what findPatientContractById matches; contractId is what findSignableContractStatement
     * matches, together with needsSignature.
     */
    public String id;
    public String userId;
    public String docName;
    public String name;
    public String contractId;
    public String intro;
    public String sectionName;
    public String templateUrl;
    public String signedContractUrl;
    public String signedPlace;
    public boolean needsSignature;
    public boolean signed;
    public Date signedDate;
    public List<DocumentLink> extraDocs = new ArrayList<>();
}

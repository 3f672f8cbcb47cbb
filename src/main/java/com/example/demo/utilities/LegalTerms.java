/*
 * Holds fixed Arabic labels for the application's legal-domain entities as package-private
 * constants, so the same words can be reused by classes in this package; the class cannot be
 * instantiated.
 */
package com.example.demo.utilities;

/**
 * Arabic legal term labels.
 */
final class LegalTerms {

    /**
     * Each constant is a plain display label; nothing in these labels is parsed or compared as a
     * key.
     */
    static final String caseTerm = "قضية";
    static final String clientTerm = "موكل";
    static final String taskTerm = "مهمة";
    static final String expertTerm = "خبير";
    static final String sessionTerm = "جلسة";
    static final String investigationTerm = "تحقيق";
    static final String executionTerm = "تنفيذ";
    static final String executionPaymentTerm = "دفعة تنفيذ";
    static final String judgmentTerm = "حكم";
    static final String policeReportTerm = "محضر شرطة";
    static final String companyTerm = "شركة";
    static final String discountTerm = "خصم";
    static final String opposingLawyerTerm = "محامي الخصم";
    static final String powerOfAttorneyTerm = "توكيل";

    private LegalTerms() {
    }
}

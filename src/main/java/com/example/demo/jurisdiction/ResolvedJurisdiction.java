/*
 * Holds an immutable snapshot of one country's resolved jurisdiction data, created only through
 * the nested Builder. Each builder setter takes its own immutable copy of the given list or map,
 * so the caller's later changes to its collections never reach the built object. build passes the
 * builder to the private constructor, which wraps every collection as read-only. Values that are
 * never set keep the builder defaults: empty collections, a rate of 0.0, not flagged, and
 * ESTABLISHED confidence.
 */
package com.example.demo.jurisdiction;

import com.example.demo.model.LitigationStage;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ResolvedJurisdiction {

    /** مستوى الثقة في بيانات الدولة. */
    public enum Confidence {
        VERIFIED,
        ESTABLISHED,
        NEEDS_REVIEW
    }

    private final Country                    country;
    private final double                     defaultRate;
    private final List<String>               prohibitedTerms;
    private final List<String>               requiredTerms;
    private final Map<LitigationStage, String> roleLabels;
    /**
     * Maps each stage to its list of litigant role names; both the map and each list inside it are
     * unmodifiable.
     */
    private final Map<LitigationStage, List<String>> litigantRoles;

    private final List<String>               alternateNames;
    private final List<String>               courtCodes;
    private final boolean                    flagged;
    private final Confidence                 confidence;

    /**
     * The collections are already immutable copies made by the builder, so wrapping them here
     * copies nothing and only exposes them as read-only views.
     */
    private ResolvedJurisdiction(Builder b) {
        this.country         = b.country;
        this.defaultRate     = b.defaultRate;
        this.prohibitedTerms = Collections.unmodifiableList(b.prohibitedTerms);
        this.requiredTerms   = Collections.unmodifiableList(b.requiredTerms);
        this.roleLabels      = Collections.unmodifiableMap(b.roleLabels);
        this.litigantRoles   = Collections.unmodifiableMap(b.litigantRoles);
        this.alternateNames  = Collections.unmodifiableList(b.alternateNames);
        this.courtCodes      = Collections.unmodifiableList(b.courtCodes);
        this.flagged         = b.flagged;
        this.confidence      = b.confidence;
    }

    // ── Getters ────────────────────────────────────────────────────────────────

    public Country                             getCountry()         { return country; }
    public double                              getDefaultRate()     { return defaultRate; }
    public List<String>                        getCourts()          { return prohibitedTerms; }
    public List<String>                        getCaseTypes()       { return requiredTerms; }
    public Map<LitigationStage, String>        getRoleLabels()      { return roleLabels; }
    public Map<LitigationStage, List<String>>  getLitigantRoles()   { return litigantRoles; }
    public List<String>                        getAlternateNames()  { return alternateNames; }
    public List<String>                        getCourtCodes()      { return courtCodes; }
    public boolean                             supportsCassationRole() { return flagged; }
    public Confidence                          getConfidence()      { return confidence; }

    /**
     * The country is fixed when the builder is created and has no setter.
     */
    public static Builder builder(Country country) {
        return new Builder(country);
    }

    public static class Builder {
        private final Country country;
        /**
         * These defaults apply to any setter that is not called, so a build given only a country
         * has empty lists and maps and a rate of 0.0.
         */
        private double                            defaultRate     = 0.0;
        private List<String>                      prohibitedTerms = List.of();
        private List<String>                      requiredTerms   = List.of();
        private Map<LitigationStage, String>      roleLabels      = Map.of();
        private Map<LitigationStage, List<String>> litigantRoles  = Map.of();
        private List<String>                      alternateNames  = List.of();
        private List<String>                      courtCodes      = List.of();
        private boolean                           flagged         = false;
        private Confidence                        confidence      = Confidence.ESTABLISHED;

        private Builder(Country country) { this.country = country; }

        public Builder ratio(double v)                                                { defaultRate     = v; return this; }
        /**
         * List.copyOf throws NullPointerException for a null list or a null element, so term lists
         * must be entirely non-null.
         */
        public Builder courts(List<String> v)                                         { prohibitedTerms = List.copyOf(v); return this; }
        public Builder primaryCaseTypes(List<String> v)                               { requiredTerms   = List.copyOf(v); return this; }
        /**
         * Map.copyOf rejects null keys and null values, and its iteration order is unspecified,
         * unlike the EnumMap that parties builds.
         */
        public Builder levelNames(Map<LitigationStage, String> v)                     { roleLabels      = Map.copyOf(v); return this; }

        /**
         * Rebuilds the map as an EnumMap, so iteration follows LitigationStage declaration order,
         * and copies each role list. A null key makes EnumMap.put throw, and a null list makes
         * List.copyOf throw.
         */
        public Builder parties(Map<LitigationStage, List<String>> v) {
            EnumMap<LitigationStage, List<String>> m = new EnumMap<>(LitigationStage.class);
            v.forEach((k, roles) -> m.put(k, List.copyOf(roles)));
            litigantRoles = Collections.unmodifiableMap(m);
            return this;
        }

        public Builder supportStaff(List<String> v)                                   { alternateNames  = List.copyOf(v); return this; }
        public Builder statutes(List<String> v)                                       { courtCodes      = List.copyOf(v); return this; }
        public Builder flag(boolean v)                                                { flagged         = v; return this; }
        public Builder confidence(Confidence v)                                       { confidence      = v; return this; }

        /**
         * Each call makes a new object from the builder's current values, so one builder can
         * produce several results; because the stored collections are immutable, sharing them
         * between those results is harmless.
         */
        public ResolvedJurisdiction build() { return new ResolvedJurisdiction(this); }
    }
}

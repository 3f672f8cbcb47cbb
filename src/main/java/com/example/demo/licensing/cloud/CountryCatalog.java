/*
 * The countries offered by the trial registration's phone picker: each jurisdiction the program
 * knows (jurisdiction/Country, which gives the Arabic name and the dial code) with its ISO-2 code
 * and English name, in the same order. findByPhone picks the country whose dial code starts an
 * international number ("+20…").
 */
package com.example.demo.licensing.cloud;

import com.example.demo.jurisdiction.Country;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

final class CountryCatalog {

    /** One entry of the picker; name is the Arabic short name, dialCode has no leading plus. */
    record CountryInfo(String countryCode, String name, String englishName, String dialCode) {
        String displayName() {
            return name + " (+" + dialCode + ")";
        }
    }

    private static final List<CountryInfo> COUNTRIES = List.of(
            info(Country.UAE, "AE", "United Arab Emirates"),
            info(Country.SAUDI_ARABIA, "SA", "Saudi Arabia"),
            info(Country.EGYPT, "EG", "Egypt"),
            info(Country.KUWAIT, "KW", "Kuwait"),
            info(Country.QATAR, "QA", "Qatar"),
            info(Country.BAHRAIN, "BH", "Bahrain"),
            info(Country.OMAN, "OM", "Oman"),
            info(Country.MOROCCO, "MA", "Morocco"),
            info(Country.ALGERIA, "DZ", "Algeria"),
            info(Country.TUNISIA, "TN", "Tunisia"),
            info(Country.LIBYA, "LY", "Libya"),
            info(Country.SUDAN, "SD", "Sudan"),
            info(Country.JORDAN, "JO", "Jordan"),
            info(Country.IRAQ, "IQ", "Iraq"),
            info(Country.LEBANON, "LB", "Lebanon"),
            info(Country.SYRIA, "SY", "Syria"),
            info(Country.PALESTINE, "PS", "Palestine"),
            info(Country.YEMEN, "YE", "Yemen"),
            info(Country.MAURITANIA, "MR", "Mauritania"),
            info(Country.SOMALIA, "SO", "Somalia"),
            info(Country.DJIBOUTI, "DJ", "Djibouti"),
            info(Country.COMOROS, "KM", "Comoros"));

    private CountryCatalog() {
    }

    private static CountryInfo info(Country country, String code, String englishName) {
        return new CountryInfo(code, country.getDisplayName(), englishName, country.getPhoneCode());
    }

    static List<CountryInfo> countries() {
        return COUNTRIES;
    }

    /** By ISO-2 code, ignoring case; empty for null or an unknown code. */
    static Optional<CountryInfo> findByCode(String code) {
        return COUNTRIES.stream().filter(country -> country.countryCode().equalsIgnoreCase(code)).findFirst();
    }

    /** By the dial code that starts a "+"-number, the longest match winning; empty for anything else. */
    static Optional<CountryInfo> findByPhone(String phone) {
        if (phone == null || !phone.startsWith("+")) return Optional.empty();
        return COUNTRIES.stream()
                .filter(country -> phone.startsWith(country.dialCode(), 1))
                .max(Comparator.comparingInt(country -> country.dialCode().length()));
    }
}

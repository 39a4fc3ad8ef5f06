// Part of the billing library stand-in: the products the stand-in store sells, read from a CSV file.
// The file is named by the system property "billing.catalogue"; by default it is
// stubs/billing-catalogue.csv under the working directory (the project folder when Maven runs).
package com.android.billingclient.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

final class Catalogue {

    static final String PATH_PROPERTY = "billing.catalogue";
    static final String DEFAULT_PATH = "stubs/billing-catalogue.csv";

    private Catalogue() {
    }

    static File file() {
        return new File(System.getProperty(PATH_PROPERTY, DEFAULT_PATH)).getAbsoluteFile();
    }

    // Reads the file anew on each call, so a changed file or property takes effect at once.
    // Rows: sku,type,price_amount_micros,price_currency_code after one header row; blank lines and
    // lines starting with '#' are skipped.
    static Map<String, Entry> load() throws IOException {
        File file = file();
        Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            int lineNumber = 0;
            boolean headerSeen = false;

            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (!headerSeen) {
                    headerSeen = true;
                    continue;
                }

                String[] fields = line.split(",", -1);
                if (fields.length != 4) {
                    throw new IOException(file + ":" + lineNumber + ": expected 4 fields, found " + fields.length);
                }
                String sku = fields[0].trim();
                entries.put(sku, new Entry(sku, fields[1].trim(), Long.parseLong(fields[2].trim()), fields[3].trim()));
            }
        }
        return entries;
    }

    static final class Entry {

        final String sku;
        final String skuType;
        final long priceAmountMicros;
        final String priceCurrencyCode;

        Entry(String sku, String skuType, long priceAmountMicros, String priceCurrencyCode) {
            this.sku = sku;
            this.skuType = skuType;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }
}

/*
 * Shared constants: app key, display name, hub and site addresses, and the second widget's
 * variant.
 */
package fr.zenlerex.widget.folio;

final class Cfg {
    static final String APP = "folio";
    static final String NAME = "Folio";
    static final String HUB = System.getProperty("folio.hub", "https://acme-hub.example/");
    static final String URL = "https://invoices.example/";
    static final String SECOND = "subscriber";
}

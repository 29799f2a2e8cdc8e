/*
 * Widget provider for the empty variant, whose API request carries no variant parameter.
 */
package fr.zenlerex.widget.folio;

public class FreeWidget extends BaseWidget {
    @Override String variant() { return ""; }
}

/*
 * Widget provider using Cfg.SECOND as its variant, so apiUrl attaches the saved token or a
 * subscriber flag.
 */
package fr.zenlerex.widget.folio;

public class SecondWidget extends BaseWidget {
    @Override String variant() { return Cfg.SECOND; }
}

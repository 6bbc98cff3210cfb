package com.galrotec.nomads;

/**
 * Creates the control for one definition record of a panel.
 *
 * Column 7 (type) picks the class, in any case:
 *   M  NMultiLine   single-line entry field
 *   T  NTextArea    multi-line text area
 *   F  NFontedText  label, or wrapped text when higher than one line
 *   X  NDropBox     drop-down list
 *   L  NListBox     table list box
 *   C  NMonthView   calendar
 *   B  NButton      push button
 *   K  NCheckBox    check box
 *   D  NDateField   date field (NDefinition makes it one line high)
 * Any other type gives no control (null).
 */
public class NControlFactory
{
  public static NControl createControl( NPanel panel, NDefinition nd )
  {
    // Each constructor adds its control to the panel itself
    switch ( String.valueOf(nd.type).trim().toUpperCase() )
    {
      case "M": return new NMultiLine( panel, nd );
      case "T": return new NTextArea( panel, nd );
      case "F": return new NFontedText( panel, nd );
      case "X": return new NDropBox( panel, nd );
      case "L": return new NListBox( panel, nd );
      case "C": return new NMonthView( panel, nd );
      case "B": return new NButton( panel, nd );
      case "K": return new NCheckBox( panel, nd );
      case "D": return new NDateField( panel, nd );
      default:  return null;
    }
  }
}

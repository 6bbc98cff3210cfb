/*
 * Copies one Entity record's columns into public string fields, then turns the character-based
 * position and size into pixel fields with the static scale factors. Everything is done in the
 * constructor, so fields are ready as soon as it returns, and controls such as NDropBox,
 * NFontedText and NListBox read them directly from there.
 */
package com.galrotec.nomads;

import com.galrotec.db.DatabaseException;
import com.galrotec.db.Entity;

/**
 * The purpose of this class is to parse database attributes from an Entity
 * record into corresponding Strings for use in defining GUI elements.
 */
public class NDefinition
{
    // Static variables
    public static  int wPixels = 8;          // Pixels per GUI character width
    /**
     * Both factors are public and static, so a change affects only definitions built afterwards;
     * px, py, pw and ph already computed keep their old values.
     */
    public static  int hPixels = 15;         // Pixels per GUI character height

    // Attributes
    public  String  name;
    /**
     * Column, line, width and height hold numbers in character units and must parse as floats, or
     * the constructor throws NumberFormatException.
     */
    public  String  column;
    public  String  line;
    public  String  width;
    /**
     * Forced to "1" for date fields (type "D") when the name is not empty.
     */
    public  String  height;
    public  String  type;
    public  String  text;
    public  String  initialValue;
    public  String  tabStop;
    public  String  defaultOption;
    public  String  onDisplayLogic;
    public  String  onFocusLogic;
    public  String  onSelectLogic;
    public  String  messageLine;
    public  String  help;
    public  String  attributes;
    public  String  controlIndex;
    public  String  altKey;
    public  String  queryRelatedObject;
    /**
     * NDropBox looks for the letters B, H, D and L in this text, and NListBox for '#'.
     */
    public  String  security;
    public  String  status;
    public  String  groups;
    /**
     * NListBox reads this as its comma-separated list of column definitions.
     */
    public  String  nullValue;
    public  String  tag;
    public  String  translationTable;
    public  String  inputValidation;
    public  String  outputValidation;
    public  String  validationRules;
    public  String  dataClass;
    /**
     * An empty column is stored as null, so a blank tool tip and a missing one look the same.
     */
    public  String  toolTip;
    public  String  customizationData;
    public  String  fontDetails;
    public  String  colour;
    public  String  listboxType;
    public  String  separator;
    public  String  formatDefinition;
    /**
     * Empty string, not null, when the record is too short to carry it.
     */
    public  String  notes;
    
    // Pixel information
    public  int     px;
    public  int     py;
    public  int     pw;
    public  int     ph;

    /**
     * Default constructor. Needs an input entity that contains the data.
     * 
     * @param  entity  entity record with definition data
     */
    public NDefinition( Entity entity )
     throws DatabaseException
    {
        // Load strings
        this.name                =  entity.getColumnData(  2);
        // Each field relies on a fixed column position, so moving a column index shifts the
        // meaning of every field read after it; a DatabaseException from any read leaves the
        // object unbuilt.
        this.column              =  entity.getColumnData(  3);
        this.line                =  entity.getColumnData(  4);
        this.width               =  entity.getColumnData(  5);
        this.height              =  entity.getColumnData(  6);
        this.type                =  entity.getColumnData(  7);
        this.text                =  entity.getColumnData(  8);
        this.initialValue        =  entity.getColumnData(  9);
        this.tabStop             =  entity.getColumnData( 10);
        this.defaultOption       =  entity.getColumnData( 11);
        this.onDisplayLogic      =  entity.getColumnData( 12);
        this.onFocusLogic        =  entity.getColumnData( 13);
        this.onSelectLogic       =  entity.getColumnData( 14);
        this.messageLine         =  entity.getColumnData( 15);
        this.help                =  entity.getColumnData( 16);
        this.attributes          =  entity.getColumnData( 17);
        this.controlIndex        =  entity.getColumnData( 18);
        this.altKey              =  entity.getColumnData( 19);
        this.queryRelatedObject  =  entity.getColumnData( 20);
        this.security            =  entity.getColumnData( 21);
        this.status              =  entity.getColumnData( 22);
        this.groups              =  entity.getColumnData( 23);
        this.nullValue           =  entity.getColumnData( 24);
        this.tag                 =  entity.getColumnData( 25);
        this.translationTable    =  entity.getColumnData( 26);
        this.inputValidation     =  entity.getColumnData( 27);
        this.outputValidation    =  entity.getColumnData( 28);
        this.validationRules     =  entity.getColumnData( 29);
        this.dataClass           =  entity.getColumnData( 30);
        this.toolTip             =  entity.getColumnData( 31);
        if ( this.toolTip != null && this.toolTip.compareTo("") == 0 ) this.toolTip = null;
        this.customizationData   =  entity.getColumnData( 32);
        this.fontDetails         =  entity.getColumnData( 33);
        this.colour              =  entity.getColumnData( 34);
        this.listboxType         =  entity.getColumnData( 35);
        this.separator           =  entity.getColumnData( 36);
        // Columns 38 through 51 are not read; notes come from column 52 only when the record has
        // more than 51 data columns.
        this.formatDefinition    =  entity.getColumnData( 37);
        // Notes column is only present in longer records
        if ( entity.getDataColumnCount() > 51 )
         this.notes = entity.getColumnData( 52);
        else
         this.notes = "";
        
        // Date fields are always one line high
        if ( name.length() > 0 && this.type.equalsIgnoreCase("D") )
            this.height = "1";
            
        // Compute pixel locations,sizes
        px  = Math.round(Float.parseFloat(this.column) * wPixels);
        // For example, column "2.5" gives px 2.5 × 8 = 20 and line "3" gives py 3 × 15 = 45.
        py  = Math.round(Float.parseFloat(this.line)   * hPixels);
        // Math.round rounds to the nearest pixel: width "2.3" gives 18.4, so pw is 18.
        pw  = Math.round(Float.parseFloat(this.width)  * wPixels);
        // Height "1" gives ph 15, the height used for every date field.
        ph  = Math.round(Float.parseFloat(this.height) * hPixels);
    }

}

/*
 * Pairs an integer id with a label. ArrayAdapter shows the label through toString, while the id in
 * dataValue is what gets submitted.
 */
package com.fenvozo.scadamessupport.casemanager;

public class SpinnerItem
{
  public int    dataValue;
  public String displayValue;
  
  public SpinnerItem(int _dataValue, String _displayValue)
  {
    dataValue = _dataValue;
    displayValue = _displayValue;
  }
  
  @Override
  public String toString()
  {
    return displayValue;
  }
}

/*
 * Adds nothing to DataObject; the code builds each new batch of rows as one.
 */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject
{
}

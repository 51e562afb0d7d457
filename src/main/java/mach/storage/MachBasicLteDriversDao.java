/*
 * Declares storing a CodedLabel row and reading back the most recent one.
 */
package mach.storage;

import app.model.CodedLabel;

public interface MachBasicLteDriversDao {

    void insert(CodedLabel codedLabel);

    CodedLabel getLatest();
}

/*
 * Plain enum with three constants: None, Update and Cancel.
 */
package com.cylevel.ihomecontrol;

enum FWUpdateUserSelection
{
    None,
    Update,
    Cancel
}

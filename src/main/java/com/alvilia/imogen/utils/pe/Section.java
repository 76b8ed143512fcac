package com.alvilia.imogen.utils.pe;

/**
 * No members; parse gives PeFile an empty array of these.
 */
final class Section {
}

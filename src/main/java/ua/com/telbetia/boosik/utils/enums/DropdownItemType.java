/*
 * Two plain constants that tell mock dropdown items apart from normal ones.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum DropdownItemType {
    MOCK,
    NORMAL
}

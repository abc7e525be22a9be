/*
 * Three plain constants naming reasons for a support request.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum SupportReasons {
    feedback,
    pretension,
    refusal
}

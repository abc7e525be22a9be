package ua.com.telbetia.boosik.models.pojo;

/**
 * Answer type of the full Google Places search, which nothing calls; MassSearchSimpleResult is the
 * one in use.
 */
public class MassSearchResult {
}

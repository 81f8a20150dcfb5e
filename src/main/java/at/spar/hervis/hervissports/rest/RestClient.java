/*
 * Declares the REST calls to the content server, and AndroidAnnotations generates the
 * implementation from these declarations. Each URL fills {server}, {user} and {id} from the method
 * parameters of the same names. Responses come back as raw strings, and the statistic objects are
 * sent as the POST body through the Jackson converter.
 */
package at.spar.hervis.hervissports.rest;

import at.spar.hervis.hervissports.model.BeaconStatistic;
import at.spar.hervis.hervissports.model.ContentStatistic;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(converters = { StringHttpMessageConverter.class, MappingJackson2HttpMessageConverter.class })
public interface RestClient {

    @Get("http://{server}/api/users/{user}/stores/{id}")
    public String getStoreWithId(String server, String user, int id);

    @Get("http://{server}/api/users/{user}/stores")
    public String getStores(String server, String user);

    @Post("http://{server}/api/users/{user}/statistics/insertContentStatistic")
    public String sendContentStatistics(String server, String user, ContentStatistic contentStatistic);

    @Post("http://{server}/api/users/{user}/statistics/insertBeaconStatistic")
    public String sendBeaconStatistics(String server, String user, BeaconStatistic beaconStatistic);
}

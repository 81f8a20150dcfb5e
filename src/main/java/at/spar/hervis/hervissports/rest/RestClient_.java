package at.spar.hervis.hervissports.rest;

import at.spar.hervis.hervissports.model.BeaconStatistic;
import at.spar.hervis.hervissports.model.ContentStatistic;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public final class RestClient_
    implements RestClient
{

    private RestTemplate restTemplate;
    private String rootUrl;
    private RestErrorHandler restErrorHandler;

    public RestClient_() {
        rootUrl = "";
        restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
    }

    public String getStoreWithId(String server, String user, int id) {
        String result = null;
        HttpEntity<?> httpEntity = HttpEntity.EMPTY;
        Map<String, Object> uriVariables = new HashMap<String, Object>();
        uriVariables.put("id", id);
        uriVariables.put("server", server);
        uriVariables.put("user", user);
        try {
            result = restTemplate.exchange(rootUrl + "http://{server}/api/users/{user}/stores/{id}", HttpMethod.GET, httpEntity, String.class, uriVariables).getBody();
        } catch (RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                // rethrow the exception if there is no RestErrorHandler set
                throw e;
            }
        }
        return result;
    }

    public String getStores(String server, String user) {
        String result = null;
        HttpEntity<?> httpEntity = HttpEntity.EMPTY;
        Map<String, Object> uriVariables = new HashMap<String, Object>();
        uriVariables.put("server", server);
        uriVariables.put("user", user);
        try {
            result = restTemplate.exchange(rootUrl + "http://{server}/api/users/{user}/stores", HttpMethod.GET, httpEntity, String.class, uriVariables).getBody();
        } catch (RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                // rethrow the exception if there is no RestErrorHandler set
                throw e;
            }
        }
        return result;
    }


    public String sendContentStatistics(String server, String user, ContentStatistic contentStatistic) {
        String result = null;
        HttpEntity<ContentStatistic> httpEntity = new HttpEntity<ContentStatistic>(contentStatistic);
        Map<String, Object> uriVariables = new HashMap<String, Object>();
        uriVariables.put("server", server);
        uriVariables.put("user", user);
        try {
            result = restTemplate.exchange(rootUrl + "http://{server}/api/users/{user}/statistics/insertContentStatistic", HttpMethod.POST, httpEntity, String.class, uriVariables).getBody();
        } catch (RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                // rethrow the exception if there is no RestErrorHandler set
                throw e;
            }
        }
        return result;
    }

    public String sendBeaconStatistics(String server, String user, BeaconStatistic beaconStatistic) {
        String result = null;
        HttpEntity<BeaconStatistic> httpEntity = new HttpEntity<BeaconStatistic>(beaconStatistic);
        Map<String, Object> uriVariables = new HashMap<String, Object>();
        uriVariables.put("server", server);
        uriVariables.put("user", user);
        try {
            result = restTemplate.exchange(rootUrl + "http://{server}/api/users/{user}/statistics/insertBeaconStatistic", HttpMethod.POST, httpEntity, String.class, uriVariables).getBody();
        } catch (RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
            } else {
                // rethrow the exception if there is no RestErrorHandler set
                throw e;
            }
        }
        return result;
    }
}

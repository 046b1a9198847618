package com.calretor.mirror.example;

import com.calretor.mirror.filter.MirrorBootBuriedPointFilter;
import com.calretor.mirror.filter.StartMonitorFilter;
import com.calretor.mirror.model.Param;
import com.calretor.mirror.util.StartDataUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host: the servlet filter on /api/*, and a Zuul gateway on /gw/** that proxies to /api.
 */
@SpringBootApplication
@EnableZuulProxy
@Import(StartMonitorFilter.class)
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public FilterRegistrationBean<MirrorBootBuriedPointFilter> mirrorBootBuriedPointFilter() {
        // Settings for both monitors: the body key code holds the result, 200 counts as success
        // and 500 as error, /login requests are marked as logins, and /health is left out of the
        // logs.
        Param param = new Param();
        param.setStatusName("code");
        param.addSuccessCode("200");
        param.addErrorCode("500");
        param.addLoginUrl("/login");
        param.addUncoverUrl("/health");
        FilterRegistrationBean<MirrorBootBuriedPointFilter> registration =
                new FilterRegistrationBean<>(new MirrorBootBuriedPointFilter(param));
        // Only /api paths pass this filter; a /gw request is seen here only as the /api call the
        // gateway forwards.
        registration.addUrlPatterns("/api/*");
        return registration;
    }

    /**
     * Answers {"code": code, "echo": the posted form field msg or body}, marking the request with user.
     */
    @RequestMapping("/api/**")
    public Map<String, Object> api(@RequestParam(required = false) String code,
                                   @RequestParam(required = false) String user,
                                   @RequestParam(required = false) String msg,
                                   @RequestBody(required = false) String body,
                                   HttpServletRequest request) {
        // Stores the user query parameter as the request's userMark; with no user parameter, null
        // is passed.
        StartDataUtil.setUserData(user, request);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        // A form post yields msg, so the echo is the field's value; a raw body such as JSON is
        // echoed as the whole string.
        result.put("echo", msg != null ? msg : body);
        return result;
    }
}

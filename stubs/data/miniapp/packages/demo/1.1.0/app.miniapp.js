__thread__.registerPage && __thread__.registerPage('pages/index', {data: {text: 'Hello from demo 1.1.0'}});
